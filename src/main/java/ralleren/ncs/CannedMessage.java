package ralleren.ncs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message, INBOUND or OUTBOUND. Filled from a JSON object whose keys are the field names.
 * CannedMessagesAdapter shows the first 16 characters of dateTime.
 */
public class CannedMessage {

    public String type = "";
    public String sender_name = "";
    public boolean isBroadcast = false;
    public String message = "";
    public String dateTime = "";

    public void fromJSON(JSONObject obj) throws JSONException {

        type        = (obj.has("type")) ? obj.getString("type") : "";
        sender_name = (obj.has("sender_name")) ? obj.getString("sender_name") : "";
        isBroadcast = (obj.has("isBroadcast")) ? obj.getBoolean("isBroadcast") : false;
        message     = (obj.has("message")) ? obj.getString("message") : "";
        dateTime    = (obj.has("dateTime")) ? obj.getString("dateTime") : "";
    }
}
