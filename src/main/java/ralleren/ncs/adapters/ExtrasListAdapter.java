/*
 * Builds one checkbox row per ExtrasItem of a trip, each with a price box and a currency symbol.
 * The row kind is chosen from the item's name (toll, airport, dispatch or snow emergency). Each
 * check state comes from the matching fee field of the TaxiPlexer.Trip. Rows whose price is not
 * above zero are hidden. Only the toll price is editable: its TextWatcher normalises the text
 * through TaxiPlexer.taxiPlexer.getFormattedValue and stores the parsed value, so edits and check
 * changes write straight into the shared items.
 */
package ralleren.ncs.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.TaxiPlexer;
import ralleren.ncs.classes.ExtrasItem;
import ralleren.regencycab.R;

import java.util.ArrayList;
import java.util.Locale;

public class ExtrasListAdapter extends ArrayAdapter<ExtrasItem> {

	ArrayList<ExtrasItem> extraItems = null;
	Context caller_context;
	TaxiPlexer.Trip _currentTrip ;
	
	/**
	 * The list passed in is both the ArrayAdapter's data and extraItems, so getCount and getView
	 * read the same items the caller holds.
	 */
	public ExtrasListAdapter(Context context, TaxiPlexer.Trip trip, ArrayList<ExtrasItem> currentExtras) {
		super(context, R.layout.extras_check_item, currentExtras);
		caller_context = context;
		if (extraItems != null)
			extraItems.clear();
		extraItems = currentExtras;
		_currentTrip = trip;
	}

	/*return the total items count*/
	@Override
	public int getCount() {
		return extraItems.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) caller_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is ignored, so no listener or
		// state from another position carries over.
		View row = inflater.inflate(R.layout.extras_check_item, null);

		final TextView currency_symbol = row.findViewById(R.id.tv_currency_symbol);

		final EditText price = row.findViewById(R.id.tv_price);

		final ExtrasItem extrasItem = extraItems.get(position);

		final CheckBox box = row.findViewById(R.id.checkBox);
			// Unchecking an item whose price differs from old_price sets isAdded to true; checking
			// never changes isAdded.
			box.setOnCheckedChangeListener((buttonView, isChecked) -> {
			extrasItem.isChecked = box.isChecked();
			if(!extrasItem.isChecked) {
				if (extrasItem._price != extrasItem.old_price)
					extrasItem.isAdded = true;
			}
		});

		price.setOnClickListener(v -> {
			price.selectAll();
		});

		final TextWatcher priceWatcher = new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {

				try {
					// Empty text is replaced by "0.00"; that append runs this watcher again, which
					// then parses 0.00.
					if(s.length() > 0)
					{
						String enteredText = s.toString();
						enteredText = TaxiPlexer.taxiPlexer.getFormattedValue(enteredText);

						// The text is replaced only when formatting changed it; the replace runs
						// this watcher again with the formatted text.
						if (!s.toString().equals(enteredText)) {
							s.replace(0, s.length(), enteredText);
						}

						price.setSelection(price.length());
						// Text that Float.parseFloat cannot read throws, the catch prints it, and
						// _price keeps its previous value.
						extrasItem._price = Float.parseFloat(enteredText);

						if(extrasItem._price != extrasItem.old_price){
							extrasItem.isAdded = false;
						}

					}else {
						s.append("0.00");
					}
					
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override	public void onTextChanged(CharSequence s, int start, int before, int count) {}
		};

		price.removeTextChangedListener(priceWatcher);

		box.setText(extrasItem._name);
		currency_symbol.setText(AVL_Service.SDUnitOfCurrency);
		currency_symbol.setTextColor(Color.WHITE);
		currency_symbol.setBackground(null);
		
		// Names are matched by substring and "Toll" is tested first, so a name holding both "Toll"
		// and "Airport" becomes a toll row. A name matching none keeps its own text, gets a
		// disabled price and keeps the layout's visibility.
		if(extrasItem._name.contains("Toll")){
			price.setEnabled(true);
			box.setText(AVL_Service.TollsLabel);
			price.setTextColor(Color.BLACK);
			price.setBackgroundResource(R.drawable.new_edittext);
			price.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
			price.addTextChangedListener(priceWatcher);
			// The check listener is already attached, so a setChecked that changes the state runs
			// it and updates extrasItem.isChecked.
			box.setChecked(_currentTrip.tollAmount > 0);

			price.selectAll();
			if(extrasItem._price > 0){
				extraItemVisibility(currency_symbol,price,box,View.VISIBLE);
			}else{
				extraItemVisibility(currency_symbol,price,box,View.GONE);
			}
		}else{
			price.setEnabled(false);
			price.setTextColor(Color.WHITE);
			price.setBackground(null);
			if(extrasItem._name.contains("Airport")){
				box.setText(AVL_Service.AirportFeeLabel);
				if(extrasItem._price > 0){
					extraItemVisibility(currency_symbol,price,box,View.VISIBLE);
				}else{
					extraItemVisibility(currency_symbol,price,box,View.GONE);
				}
				box.setChecked(_currentTrip.airportFee > 0 );
			}else if(extrasItem._name.contains("Dispatch")){
				box.setText(AVL_Service.DispatchFeeLabel);
				if(extrasItem._price > 0){
					extraItemVisibility(currency_symbol,price,box,View.VISIBLE);
				}else{
					extraItemVisibility(currency_symbol,price,box,View.GONE);
				}
				box.setChecked(_currentTrip.dispatchFee > 0);
			}else if(extrasItem._name.contains("Snow")){
				box.setText(AVL_Service.SnowEmergencyLabel);
				if(extrasItem._price > 0){
					extraItemVisibility(currency_symbol,price,box,View.VISIBLE);
				}else{
					extraItemVisibility(currency_symbol,price,box,View.GONE);
				}
				box.setChecked(_currentTrip.snowEmergency > 0);
			}
		}

		// On toll rows the watcher is already attached, so this setText runs it and parses the
		// shown value back into _price. A price of 3.5, for example, shows as "3.50".
		price.setText(String.format(Locale.US,"%.2f",extrasItem._price));

		return row;
	}
	/*****************************
	 * Update the Extra Item visibility
	 * @param currency_symbol
	 * @param price
	 * @param box
	 * @param visible
	 *****************************/
	private void extraItemVisibility(TextView currency_symbol, EditText price, CheckBox box, int visible) {

		// Sets one visibility on the symbol, checkbox and price together so a row is shown or
		// hidden as a whole.
		try {

			currency_symbol.setVisibility(visible);
			box.setVisibility(visible);
			price.setVisibility(visible);

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public long  getItemId(int position){
		// The position itself serves as the id, so ids are not stable across changes to the list.
		return position;
	}
}//end of the class ExtrasListAdapter.
