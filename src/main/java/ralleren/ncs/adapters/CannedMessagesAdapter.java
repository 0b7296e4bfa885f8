/*
 * Fills message_row views from a list of CannedMessage objects, reusing a recycled row when one is
 * given. Each row gets a sender label coloured by the message type, the message text, and the
 * start of the date-time text. Text sizes come from TaxiPlexer's font fields. The adapter keeps
 * the same list it passes to ArrayAdapter, so changes made through either are seen by getView.
 */
package ralleren.ncs.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ralleren.ncs.CannedMessage;
import ralleren.ncs.Farsi;
import ralleren.ncs.TaxiPlexer;
import ralleren.regencycab.R;

import java.util.ArrayList;

public class CannedMessagesAdapter extends ArrayAdapter<CannedMessage> {

    private Context caller_context;
    private final ArrayList<CannedMessage> cannedMessages;

    public CannedMessagesAdapter(Context context, int textViewResourceId,
                                 ArrayList<CannedMessage> cmsgs) {
        super(context, textViewResourceId, cmsgs);
        this.cannedMessages = cmsgs;
        caller_context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        CannedMessage cannedMessage = cannedMessages.get(position);

        // A new row is inflated only when the list has no recycled one to offer.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) caller_context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.message_row, null);
        }

        if (cannedMessage != null) {
            TextView type = view.findViewById(R.id.type);

            // "INBOUND" rows are labelled with the localized "Me" string passed through
            // Farsi.Convert. "OUTBOUND" rows show sender_name and get a border when broadcast.
            // Resetting the background to 0 in the other cases keeps a recycled row from keeping
            // an old border. A type matching neither keeps the recycled label's text, colour and
            // background.
            if (cannedMessage.type.equalsIgnoreCase("INBOUND")) {
                type.setTextColor(Color.parseColor("#0F0F00"));
                type.setText(Farsi.Convert(caller_context.getResources().getString(R.string.Me)));
                type.setBackgroundResource(0);
            } else if (cannedMessage.type.equalsIgnoreCase("OUTBOUND")) {
                type.setTextColor(Color.parseColor("#2B44FF"));
                type.setText(cannedMessage.sender_name);
                if (cannedMessage.isBroadcast)
                    type.setBackgroundResource(R.drawable.dialog_border);
                else
                    type.setBackgroundResource(0);
            }

            type.setTextSize(TaxiPlexer.labelFont);

            TextView message = view.findViewById(R.id.message);
            message.setTextSize(TaxiPlexer.labelFont);
            message.setText(cannedMessage.message);

            TextView dateTime = view.findViewById(R.id.dateTime);
            dateTime.setTextSize(TaxiPlexer.miscFont - 1);
            // substring(0, 16) keeps the first 16 characters of the value's text form; a shorter
            // text throws StringIndexOutOfBoundsException.
            dateTime.setText(cannedMessage.dateTime.toString().substring(0, 16));
        }

        return view;
    }
}
