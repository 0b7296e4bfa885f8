/*
 * An ArrayAdapter that turns WallTrip objects into rows of the wall_row layout. It keeps its own
 * reference to the list it hands to the superclass, and its lookup and removal match trips by
 * tripNumber rather than by object identity. For each row, getView reuses a recycled view when one
 * is given. It then sets the enabled state and background from the TaxiPlexer host's expiry check
 * and the AVL_Service pickup-window setting. Next it fills every field from the trip plus the
 * AVL_Service flags and preferences, and colors the text by whether the trip carries an HTML
 * offer. Font size sits in a field that updateFontSize replaces before asking the list to redraw.
 */
package ralleren.ncs.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.Farsi;
import ralleren.ncs.TaxiPlexer;
import ralleren.ncs.WallTrip;
import ralleren.regencycab.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WallTripAdapter extends ArrayAdapter<WallTrip>
{
	/**
	 * Fixed US-locale patterns, so the pickup date and 12-hour time shown on a row do not depend
	 * on the device locale.
	 */
	private final SimpleDateFormat displayDateFormat	= new SimpleDateFormat("MM/dd/yy", Locale.US);
	private final SimpleDateFormat displayTimeFormat	= new SimpleDateFormat("hh:mm a",Locale.US);
	
	//Font size to be set for the different texts
	float miscFont = 12;
	
	/**
	 * The same list object passed to the superclass, so index lookups and removals here work on
	 * the data the adapter displays.
	 */
	private final ArrayList<WallTrip>	wallTrips;
	Context caller_context;
	/**
	 * Set on each getView call to the current row's background layout, so between calls it refers
	 * to the most recently bound row.
	 */
	private LinearLayout llback;
	
	public WallTripAdapter(Context context, int textViewResourceId, ArrayList<WallTrip> trips, float font_size) 
	{
		super(context, textViewResourceId, trips);
		this.caller_context	= context;
		wallTrips			= trips;
		miscFont	= font_size;
	}
	
	/**
	 * notifyDataSetChanged makes the list ask for its rows again after the size is stored.
	 */
	public void updateFontSize(float f)
	{
		this.miscFont	= f;
		this.notifyDataSetChanged();
		
	}
	/**
	 * Returns the index of the first stored trip with an equal tripNumber, or -1 if none matches.
	 * For example, with stored numbers "12" and "15", a different WallTrip object numbered "15"
	 * returns 1.
	 */
	public int getPosition(WallTrip item)
	{
		for(int i=0;i<wallTrips.size();i++)
		{
			if(wallTrips.get(i).tripNumber.equals(item.tripNumber))
				return i;
		}
		return -1;
	}
	
	/**
	 * Removes every stored trip whose tripNumber equals the item's, not just the first.
	 */
	public void remove(WallTrip item)
	{
		for(int i=0;i<wallTrips.size();i++)
		{
			if(wallTrips.get(i).tripNumber.equals(item.tripNumber))
				wallTrips.remove(i--);
		}
	}
	
	public View	getView(int index, View mainView, ViewGroup parent) 
	{

		WallTrip aTrip 	= wallTrips.get(index);
		
		Date firstDATE = Calendar.getInstance(Locale.US).getTime();
		// Pickup times not after this parsed cutoff count as unset and get blank date and time
		// text below. If parsing fails, a toast is shown and the cutoff stays at the current time.
		try { firstDATE = TaxiPlexer.MRMS_DateFormat.parse("000000 01011900"); } catch (ParseException tme)
		{
			Toast.makeText(caller_context, "[Exception in Parsing Date [" + tme.getMessage() + "]", Toast.LENGTH_LONG).show();
		}
		View rowView = mainView;
		
		// Only inflate when the list supplies no recycled view; a reused row keeps whatever colors
		// and visibility it was last given.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater)caller_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.wall_row, null);
		}
		
		if (aTrip != null) {
			
			// Expiry is checked only when hosted by TaxiPlexer; any other context always gets an
			// enabled black row.
			if(caller_context instanceof TaxiPlexer){
				//only enable to take this trip IF RESERVATION TIME NOT EXPIRED
				if(((TaxiPlexer)caller_context).IsSelectedTripTimeExpired(aTrip.tripNumber)){
					rowView.setBackgroundColor(Color.GRAY);
					rowView.setEnabled(false);
				}else{
					rowView.setBackgroundColor(Color.BLACK);
					rowView.setEnabled(true);
				}
			}else{
				rowView.setBackgroundColor(Color.BLACK);
				rowView.setEnabled(true);
			}
			
			
			// Runs after the expiry step, so it can only turn a row gray and never changes its
			// enabled state. Integer division truncates: with a setting of 30, a pickup 45 minutes
			// away grays the row, but one 30 minutes 59 seconds away gives 30 and stays black.
			if(AVL_Service.SDTimeCallWallColorMinutes > 0){
				//gray trips whose pickup is further away than the configured minutes
				Date date = new Date();
		        long millisToPickup = aTrip.PUTime.getTime() - date.getTime();
		        long minutesToPickup = (millisToPickup/(1000*60));
		        
		        if (minutesToPickup > AVL_Service.SDTimeCallWallColorMinutes) {
		        	rowView.setBackgroundColor(Color.GRAY);
	        	}
			}
			
			
			// Views are looked up on every call rather than cached in a holder.
			llback = rowView.findViewById(R.id.llback);
			TextView txtPickDate	= rowView.findViewById(R.id.pickdate);
			TextView txtPickup		= rowView.findViewById(R.id.pickzone);
			TextView txtDrop		= rowView.findViewById(R.id.dropzone);
			TextView txtFare		= rowView.findViewById(R.id.fare);
			TextView txtMileage		= rowView.findViewById(R.id.mileage);
			TextView txtDistance	= rowView.findViewById(R.id.distanceFromPickUpLocation);
			TextView lblname		= rowView.findViewById(R.id.name);
			TextView lblphone		= rowView.findViewById(R.id.phone);
			TextView lbltripid		= rowView.findViewById(R.id.tripID);
			TextView lblpickuptime	= rowView.findViewById(R.id.pickupTime);
			TextView lblLos			= rowView.findViewById(R.id.los);
			TextView tv_attributes	= rowView.findViewById(R.id.tv_attributes);
			
			// Set values in the rows
			lblname.setText(aTrip.CustomerName);
			lblname.setTypeface(Typeface.SERIF, Typeface.ITALIC);
			
			// With names hidden, the phone is also hidden when it starts with "999"; nothing here
			// changes visibility when names are shown.
			if (!AVL_Service.SDShowPassengerNameOnWall) {
				lblname.setVisibility(View.GONE);
				if(aTrip.PhoneNumber.startsWith("999"))
					lblphone.setVisibility(View.GONE);
				else
					lblphone.setVisibility(View.VISIBLE);
			}
				
			lblphone.setText(aTrip.PhoneNumber);
			lblphone.setTypeface(Typeface.SERIF, Typeface.ITALIC);
			lbltripid.setText(aTrip.ConfirmNumber);
			lbltripid.setTypeface(Typeface.SERIF, Typeface.ITALIC);
			// Both date and time use the same cutoff check, so they are either both filled or both
			// blank.
			if(aTrip.PUTime.compareTo(firstDATE) > 0) {
				lblpickuptime.setText(displayTimeFormat.format(aTrip.PUTime));
				lblpickuptime.setTypeface(Typeface.SERIF, Typeface.ITALIC);
			} else{
				lblpickuptime.setText("");
			}
			if(aTrip.PUTime.compareTo(firstDATE) > 0) {
				txtPickDate.setText(displayDateFormat.format(aTrip.PUTime));
				txtPickDate.setTypeface(Typeface.SERIF, Typeface.ITALIC);
			} else {
				txtPickDate.setText("");
			}
			txtPickup.setTypeface(Typeface.SERIF, Typeface.BOLD_ITALIC);
			// With addresses shown, the pickup line shows the formatted address and the drop line
			// is prefixed with the pickup zone. For example, zones "Z1" and "Z4" give "Z1-Z4".
			if (AVL_Service.ShowAddressOnWall) {
				txtPickup.setText(TaxiPlexer.formatAddressOnOffer(aTrip.PUaddress));
			} else {
				txtPickup.setText(aTrip.PickupZone);
			}
			txtDrop.setTypeface(Typeface.SERIF, Typeface.BOLD_ITALIC);
			
			if(AVL_Service.prefs.getBoolean("ShowDropZone", true)){
				 txtDrop.setText( ((AVL_Service.ShowAddressOnWall)?(aTrip.PickupZone + "-"):"" ) + aTrip.DropZone);
			}else{
				 txtDrop.setText( ((AVL_Service.ShowAddressOnWall)?(aTrip.PickupZone + "-"):"" ) + "Unknown");
			}
			
			// Both preferences default to true when they are not set.
			if (AVL_Service.prefs.getBoolean("ShowWallEstimates", true)){
				txtFare.setTypeface(Typeface.SERIF, Typeface.BOLD_ITALIC);
				txtFare.setText(AVL_Service.SDUnitOfCurrency + aTrip.EstFare);
				
				txtMileage.setTypeface(Typeface.SERIF, Typeface.BOLD_ITALIC);
				if(AVL_Service.SDUnitOfDistance.equalsIgnoreCase("KM")){
					txtMileage.setText(aTrip.EstMiles + "km");
				}else{
					txtMileage.setText(aTrip.EstMiles + "mi");
				}
				
			}else{
				// Without estimates, the fare and mileage weights grow to 1 while the pickup,
				// drop, time and date weights shrink, rebalancing the space within their
				// LinearLayout parents.
				txtFare.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
				txtMileage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
				
				
				txtPickup.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.5f));
				txtDrop.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.5f));
				lblpickuptime.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.75f));
				txtPickDate.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.75f));
			}
			
			 
			lblLos.setText("A:"+aTrip.AMBPassengers + "  W:" + aTrip.WheelChairPassengers);
			lblLos.setTypeface(Typeface.SERIF, Typeface.ITALIC);
			
			
			txtDistance.setTypeface(Typeface.SERIF, Typeface.ITALIC);
			
			// -1 marks an unknown distance, which hides the field.
			if(aTrip.DistanceFromVehicle == -1)
			{
				txtDistance.setVisibility(View.GONE);
			} else {
				txtDistance.setVisibility(View.VISIBLE);
				// The Urdu language setting swaps in a dedicated typeface before the text is set.
				String lang = AVL_Service.prefs.getString("AppLanguage", "");
				if (lang.equalsIgnoreCase("ur")) {
					txtDistance.setTypeface(TaxiPlexer._Jameel_Noori_Nastaleeq_Kasheeda);
				}
				
				if(AVL_Service.SDUnitOfDistance.equalsIgnoreCase("KM")){
					// Formats to two decimals in the US locale, so 3.456 appears as "3.46km" after
					// the converted label.
					txtDistance.setText(Farsi.Convert(caller_context.getResources().getString(R.string.Distance_From_Pickup_Location))+ String.format(Locale.US, "%.2f", aTrip.DistanceFromVehicle) + "km" );
				} else{
					txtDistance.setText(Farsi.Convert(caller_context.getResources().getString(R.string.Distance_From_Pickup_Location))+ String.format(Locale.US, "%.2f", aTrip.DistanceFromVehicle) + "mi" );
				}
			}
			//Color code the row background and the LOS text
			tv_attributes.setTypeface(Typeface.SERIF, Typeface.ITALIC);
			
			if(llback != null)
			{
				// Rows with no HTML offer get the normal background and white text, with the LOS
				// text yellow when it starts with "A" and magenta otherwise. Rows with an offer get
				// the pink background and all black text.
				if(aTrip.HTMLOffer.isEmpty())
				{
					 llback.setBackgroundResource(R.drawable.list_item_background);
					lblname.setTextColor(Color.WHITE);
					lblphone.setTextColor(Color.WHITE);
					lbltripid.setTextColor(Color.WHITE);
					lblpickuptime.setTextColor(Color.WHITE);
					txtPickDate.setTextColor(Color.WHITE);
					txtPickup.setTextColor(Color.WHITE);
					txtDrop.setTextColor(Color.WHITE);
					txtFare.setTextColor(Color.WHITE);
					txtMileage.setTextColor(Color.WHITE);
					txtDistance.setTextColor(Color.WHITE);
					tv_attributes.setTextColor(Color.WHITE);
					 if(aTrip.LOS.startsWith("A"))
					{
						lblLos.setTextColor(Color.YELLOW);
					}
					else
					{
						lblLos.setTextColor(Color.MAGENTA);
					}
					
				} else {
					 llback.setBackgroundResource(R.drawable.wall_list_pink);
					 
					 lblname.setTextColor(caller_context.getResources().getColor(R.color.black));
					lblphone.setTextColor(caller_context.getResources().getColor(R.color.black));
					lbltripid.setTextColor(caller_context.getResources().getColor(R.color.black));
					lblpickuptime.setTextColor(caller_context.getResources().getColor(R.color.black));
					txtPickDate.setTextColor(caller_context.getResources().getColor(R.color.black));
					txtPickup.setTextColor(caller_context.getResources().getColor(R.color.black));
					txtDrop.setTextColor(caller_context.getResources().getColor(R.color.black));
					lblLos.setTextColor(caller_context.getResources().getColor(R.color.black));
					txtFare.setTextColor(caller_context.getResources().getColor(R.color.black));
					txtMileage.setTextColor(caller_context.getResources().getColor(R.color.black));
					txtDistance.setTextColor(caller_context.getResources().getColor(R.color.black));
					tv_attributes.setTextColor(caller_context.getResources().getColor(R.color.black));
				}
			}else{Log.d("test", "main layout null");}
			// An empty Attributes string hides the view instead of showing blank text.
			if(aTrip.Attributes.length()>0){tv_attributes.setText(aTrip.Attributes);tv_attributes.setVisibility(View.VISIBLE);}else{tv_attributes.setVisibility(View.GONE);}
			
			// Integer.valueOf throws NumberFormatException unless tripNumber is a decimal integer.
			// The tag keeps the original string.
			rowView.setId(Integer.valueOf(aTrip.tripNumber));
			rowView.setTag(aTrip.tripNumber);
		}
		
		return rowView;
		
	}
	

	/**
	 * Reports that not every item is enabled, which matches the per-row disabling done in getView.
	 */
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}	
}
