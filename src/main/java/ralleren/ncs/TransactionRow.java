package ralleren.ncs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One receipt transaction. Filled from a JSON object whose keys are the field names;
 * dtTransDate is "date T time[.fraction]".
 */
public class TransactionRow {

    public String dtTransDate = "";
    public String vReference = "";
    public String dDebit = "";
    public String dCredit = "";
    public String dBalance = "";

    public void fromJSON(JSONObject obj) throws JSONException {

        dtTransDate = (obj.has("dtTransDate")) ? obj.getString("dtTransDate") : "";
        vReference  = (obj.has("vReference")) ? obj.getString("vReference") : "";
        dDebit      = (obj.has("dDebit")) ? obj.getString("dDebit") : "";
        dCredit     = (obj.has("dCredit")) ? obj.getString("dCredit") : "";
        dBalance    = (obj.has("dBalance")) ? obj.getString("dBalance") : "";
    }
}
