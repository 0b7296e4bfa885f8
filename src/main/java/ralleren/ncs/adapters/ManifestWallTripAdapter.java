/*
 * Shows each ManifestWallTrip as a manifestwall_row with its manifest number, route times, zones,
 * ambulatory and wheelchair limits, trip count and distance. Trips are identified by
 * ManifestNumber: getPosition and remove compare on it rather than on object identity, and getView
 * tags each row with it. Colours follow whether the trip has an HTML offer. The distance suffix
 * follows AVL_Service.SDUnitOfDistance. The adapter edits the same list it passed to ArrayAdapter.
 */
package ralleren.ncs.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.ManifestWallTrip;
import ralleren.regencycab.R;

import java.util.ArrayList;

public class ManifestWallTripAdapter extends ArrayAdapter<ManifestWallTrip> {

	private final ArrayList<ManifestWallTrip> manifestWallTrips;

	Context caller_context;

	public ManifestWallTripAdapter(Context context, int textViewResourceId,
			ArrayList<ManifestWallTrip> mtrips) {

		super(context, textViewResourceId, mtrips);
		
		manifestWallTrips = mtrips;
		caller_context = context;
	}

	/**
	 * Returning false makes the list ask isEnabled for each position instead of assuming every
	 * item is enabled.
	 */
	@Override
	public boolean areAllItemsEnabled(){
		return false;
	}
	
	@Override
	public int getPosition(ManifestWallTrip trip){

		// Linear scan returning the first index whose ManifestNumber equals the given trip's, or
		// -1 when none does; a null trip throws NullPointerException.
		for (int i = 0; i < manifestWallTrips.size(); i++) {

			if (manifestWallTrips.get(i).ManifestNumber.equals(trip.ManifestNumber)) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public void remove(ManifestWallTrip trip){

		for (int i = 0; i < manifestWallTrips.size(); i++) {

			// Removes every entry with that ManifestNumber. Stepping i back rechecks the entry
			// that shifted into slot i: for A, A, B, removing A deletes index 0 twice and leaves
			// B. The list is edited directly rather than through super.remove, so redrawing is up
			// to the caller.
			if (manifestWallTrips.get(i).ManifestNumber.equals(trip.ManifestNumber)) {
				manifestWallTrips.remove(i);
				i--;
			}
		}  
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ManifestWallTrip mTrip = manifestWallTrips.get(position);

		// Recycled views are reused, so each branch below sets every colour the other one changes.
		if (view == null) { 

			LayoutInflater inflater = (LayoutInflater) caller_context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflated with no parent, so the row's root layout parameters from XML are not
			// applied.
			view = inflater.inflate(R.layout.manifestwall_row, null);
		}

		if (mTrip != null) {

			LinearLayout ll_manifest_item_bg = view.findViewById(R.id.ll_manifest_item_bg);

			TextView manifestNumber = view.findViewById(R.id.manifestNumber);
			manifestNumber.setText(mTrip.ManifestNumber);
			manifestNumber.setTypeface(Typeface.SERIF,Typeface.ITALIC);
			
			TextView startTime = view.findViewById(R.id.startTime);
			startTime.setText(mTrip.RouteStartTime);
			startTime.setTypeface(Typeface.SERIF,Typeface.ITALIC);

			TextView endTime = view.findViewById(R.id.endTime);
			endTime.setText(mTrip.RouteEndTime);
			endTime.setTypeface(Typeface.SERIF,Typeface.ITALIC);

			TextView startZone = view.findViewById(R.id.startZone);
			startZone.setText(mTrip.PickupZone);
			startZone.setTypeface(Typeface.SERIF,Typeface.ITALIC);

			TextView endZone = view.findViewById(R.id.endZone);
			endZone.setTypeface(Typeface.SERIF,Typeface.ITALIC);
			endZone.setText(mTrip.DropZone);

			TextView amulatory = view.findViewById(R.id.amulatory);
			amulatory.setTypeface(Typeface.SERIF,Typeface.ITALIC);
			// Labels are built by concatenation, so a null value shows as the text "null".
			amulatory.setText("Max. A: "+mTrip.MaxAmbulatory);

			TextView weelchair = view.findViewById(R.id.weelchair);
			weelchair.setTypeface(Typeface.SERIF,Typeface.ITALIC);
			weelchair.setText("Max. W: "+mTrip.MaxWC);

			TextView totalTrips = view.findViewById(R.id.totalTrips);
			totalTrips.setTypeface(Typeface.SERIF,Typeface.ITALIC);
			totalTrips.setText(mTrip.TotalNoOfTrip+" trips");

			TextView totalDistance = view.findViewById(R.id.totalDistance);
			totalDistance.setTypeface(Typeface.SERIF,Typeface.ITALIC);
			
			// A trip without an HTML offer gets the normal background, white text and accent
			// colours. One with an offer gets the pink background and black text.
			if(mTrip.HTMLOffer.isEmpty())
			{
				ll_manifest_item_bg.setBackgroundResource(R.drawable.list_item_background);
				
				manifestNumber.setTextColor(Color.WHITE);
				startTime.setTextColor(Color.WHITE);
				startZone.setTextColor(Color.WHITE);
				endZone.setTextColor(Color.WHITE);
				amulatory.setTextColor(Color.WHITE);
				weelchair.setTextColor(Color.WHITE);
				totalDistance.setTextColor(Color.MAGENTA);
				endTime.setTextColor(Color.rgb(250, 130, 2));
				totalTrips.setTextColor(Color.rgb(255, 249, 191));
				
			}else
			{
				ll_manifest_item_bg.setBackgroundResource(R.drawable.wall_list_pink);
				
				manifestNumber.setTextColor(caller_context.getResources().getColor(R.color.black));
				startTime.setTextColor(caller_context.getResources().getColor(R.color.black));
				endTime.setTextColor(caller_context.getResources().getColor(R.color.black));
				startZone.setTextColor(caller_context.getResources().getColor(R.color.black));
				endZone.setTextColor(caller_context.getResources().getColor(R.color.black));
				amulatory.setTextColor(caller_context.getResources().getColor(R.color.black));
				weelchair.setTextColor(caller_context.getResources().getColor(R.color.black));
				totalTrips.setTextColor(caller_context.getResources().getColor(R.color.black));
				totalDistance.setTextColor(caller_context.getResources().getColor(R.color.black));
			}
			
			// Only the suffix depends on the unit setting: any value other than "Mile" (any case)
			// shows " Km". The number is TotalDistMile either way.
			if (AVL_Service.SDUnitOfDistance.equalsIgnoreCase("Mile")){
				totalDistance.setText(mTrip.TotalDistMile+" Mi");
			}else{
				totalDistance.setText(mTrip.TotalDistMile+" Km");
			}
			
		}//END of the "if"

		// Tagging with ManifestNumber ties the row to the same key that getPosition and remove
		// match on.
		view.setTag(mTrip.ManifestNumber);

		return view;

	}//END OF THE Method():getView().

}//END OF THE CLASS:ManifestWallTripAdapter.
