/*
 * Fills transactionrow views from TransactionRow objects, one per list entry, showing reference,
 * date, time, debit, credit and balance at TaxiPlexer.miscFont size. The date-time text is split
 * at "T" into separate date and time fields, and each amount is prefixed with "SAR". getCount,
 * getItem and getItemId all read the same list given to ArrayAdapter.
 */
package ralleren.ncs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ralleren.ncs.TaxiPlexer;
import ralleren.ncs.TransactionRow;
import ralleren.regencycab.R;

import java.util.ArrayList;

public class TransactionAdapter extends ArrayAdapter<TransactionRow> {

	Context context = null;
	
	private final ArrayList<TransactionRow> transactions;
	
	@Override
	public int getCount() {
		return transactions.size();
	}

	@Override
	public TransactionRow getItem(int position) {
		
		return transactions.get(position);
	}

	public TransactionAdapter(Context context, int textViewResourceId, ArrayList<TransactionRow> transactions) {
		super(context, textViewResourceId, transactions); 
		this.transactions = transactions;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		  View rowView = convertView;

		   if(rowView == null)
		   {
		        LayoutInflater inflater =
		            (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // Inflating with the parent and false applies the parent's layout parameters
		        // without attaching the row, which the ListView adds itself.
		        rowView = inflater.inflate(
		                        R.layout.transactionrow, parent, false);
		   }

		   // Since getView is called only for positions below getCount, this check only matters
		   // for an empty list.
		   if (transactions.size()>0) {

		   	TextView tvRef = rowView.findViewById(R.id.ref);
		   	TextView tvDate = rowView.findViewById(R.id.date);
		   	TextView tvTime = rowView.findViewById(R.id.time);
		   	TextView tvDebit = rowView.findViewById(R.id.debit);
		   	TextView tvCredit = rowView.findViewById(R.id.credit);
		   	TextView tvBalance = rowView.findViewById(R.id.balance);
		   	tvRef.setTextSize(TaxiPlexer.miscFont);
		   	tvDate.setTextSize(TaxiPlexer.miscFont);
		   	tvDebit.setTextSize(TaxiPlexer.miscFont);
		   	tvCredit.setTextSize(TaxiPlexer.miscFont);
		   	tvBalance.setTextSize(TaxiPlexer.miscFont);
		   	tvTime.setTextSize(TaxiPlexer.miscFont);

			String fullDate = transactions.get(position).dtTransDate;
			// For text shaped like "yyyy-MM-ddTHH:mm:ss.SSS" the date is "yyyy-MM-dd" and the time
			// "HH:mm:ss". Text with no "T" makes the substring start pass the end and throws.
			String [] splitter1 = fullDate.split("T");
			String stringDate = splitter1[0];
			String stringTime = "";

			// time part runs from after the "T" up to the fractional seconds, if any
			if(!fullDate.contains("."))
				 stringTime = fullDate.substring(splitter1[0].length()+1, fullDate.length());
			else
				 stringTime = fullDate.substring(splitter1[0].length()+1, fullDate.indexOf("."));

		   	tvRef.setText("Ref: "+transactions.get(position).vReference);
		   	tvDate.setText(stringDate);
		   	tvTime.setText(stringTime);
		   	// Each amount is shown after a sign label, as in "-: SAR" followed by the debit value.
		   	tvDebit.setText("-"+": "+"SAR"+transactions.get(position).dDebit);
		   	tvCredit.setText("+"+": "+"SAR"+transactions.get(position).dCredit);
		   	tvBalance.setText("Bal"+": "+"SAR"+transactions.get(position).dBalance);
		}
		return rowView;
	}

	
	@Override
	public long  getItemId(int position){
		// The position itself is the id, matching getItem's lookup by position.
		return position;
	}
}//END OF THE "TransactionAdapter" class.
