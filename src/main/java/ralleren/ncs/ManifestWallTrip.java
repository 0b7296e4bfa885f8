/*
 * Holds one manifest offer parsed from a server JSON row. fromJSON assigns every field, giving an
 * absent key an empty string or zero, so a reused instance keeps nothing from an earlier row.
 */
package ralleren.ncs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One manifest offer. Filled from a JSON object whose keys are the field names.
 */
public class ManifestWallTrip {

    public String ManifestNumber = "";
    public String RouteStartTime = "";
    public String RouteEndTime = "";
    public String PickupZone = "";
    public String DropZone = "";
    public int MaxAmbulatory = 0;
    public int MaxWC = 0;
    public int TotalNoOfTrip = 0;
    /**
     * Kept as text, so whatever the server sends is shown without parsing.
     */
    public String TotalDistMile = "";
    public String HTMLOffer = "";

    /**
     * A key that is present with an unusable value throws JSONException, for example MaxWC of
     * "two". getInt accepts numeric strings and truncates decimals, so "3" and 3.7 both give 3.
     */
    public void fromJSON(JSONObject obj) throws JSONException {

        ManifestNumber = (obj.has("ManifestNumber")) ? obj.getString("ManifestNumber") : "";
        RouteStartTime = (obj.has("RouteStartTime")) ? obj.getString("RouteStartTime") : "";
        RouteEndTime   = (obj.has("RouteEndTime")) ? obj.getString("RouteEndTime") : "";
        PickupZone     = (obj.has("PickupZone")) ? obj.getString("PickupZone") : "";
        DropZone       = (obj.has("DropZone")) ? obj.getString("DropZone") : "";
        MaxAmbulatory  = (obj.has("MaxAmbulatory")) ? obj.getInt("MaxAmbulatory") : 0;
        MaxWC          = (obj.has("MaxWC")) ? obj.getInt("MaxWC") : 0;
        TotalNoOfTrip  = (obj.has("TotalNoOfTrip")) ? obj.getInt("TotalNoOfTrip") : 0;
        TotalDistMile  = (obj.has("TotalDistMile")) ? obj.getString("TotalDistMile") : "";
        HTMLOffer      = (obj.has("HTMLOffer")) ? obj.getString("HTMLOffer") : "";
    }
}
