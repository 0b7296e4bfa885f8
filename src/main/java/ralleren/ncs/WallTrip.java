/*
 * Holds one trip offer read from a JSON object by fromJSON, which assigns every field on each
 * call. A key that is absent resets its field to the same default the field starts with, so a
 * reused instance keeps nothing from an earlier offer.
 */
package ralleren.ncs;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.Date;

/**
 * One trip offer on the wall. Filled from a JSON object whose keys are the field names; PUTime is
 * a string in TaxiPlexer.MRMS_DateFormat. DistanceFromVehicle is -1 when unknown.
 */
public class WallTrip {

    public String tripNumber = "";
    /**
     * Epoch time (0 ms) marks a pickup time that was never given, both before fromJSON and when
     * the key is absent.
     */
    public Date PUTime = new Date(0);
    public String CustomerName = "";
    public String PhoneNumber = "";
    public String ConfirmNumber = "";
    public String PUaddress = "";
    public String PickupZone = "";
    public String DropZone = "";
    public String EstFare = "";
    public String EstMiles = "";
    public int AMBPassengers = 0;
    public int WheelChairPassengers = 0;
    public double DistanceFromVehicle = -1;
    public String HTMLOffer = "";
    public String LOS = "";
    public String Attributes = "";

    /**
     * Fields are assigned top to bottom. If PUTime text does not match the date format, a
     * ParseException stops the method after tripNumber has already changed, and the later fields
     * keep their previous values.
     */
    public void fromJSON(JSONObject obj) throws JSONException, ParseException {

        tripNumber           = (obj.has("tripNumber")) ? obj.getString("tripNumber") : "";
        PUTime               = (obj.has("PUTime")) ? TaxiPlexer.MRMS_DateFormat.parse(obj.getString("PUTime")) : new Date(0);
        CustomerName         = (obj.has("CustomerName")) ? obj.getString("CustomerName") : "";
        PhoneNumber          = (obj.has("PhoneNumber")) ? obj.getString("PhoneNumber") : "";
        ConfirmNumber        = (obj.has("ConfirmNumber")) ? obj.getString("ConfirmNumber") : "";
        PUaddress            = (obj.has("PUaddress")) ? obj.getString("PUaddress") : "";
        PickupZone           = (obj.has("PickupZone")) ? obj.getString("PickupZone") : "";
        DropZone             = (obj.has("DropZone")) ? obj.getString("DropZone") : "";
        EstFare              = (obj.has("EstFare")) ? obj.getString("EstFare") : "";
        EstMiles             = (obj.has("EstMiles")) ? obj.getString("EstMiles") : "";
        // getInt and getDouble throw JSONException when the value cannot be read as a number,
        // which also leaves the remaining fields unchanged.
        AMBPassengers        = (obj.has("AMBPassengers")) ? obj.getInt("AMBPassengers") : 0;
        WheelChairPassengers = (obj.has("WheelChairPassengers")) ? obj.getInt("WheelChairPassengers") : 0;
        DistanceFromVehicle  = (obj.has("DistanceFromVehicle")) ? obj.getDouble("DistanceFromVehicle") : -1;
        HTMLOffer            = (obj.has("HTMLOffer")) ? obj.getString("HTMLOffer") : "";
        LOS                  = (obj.has("LOS")) ? obj.getString("LOS") : "";
        Attributes           = (obj.has("Attributes")) ? obj.getString("Attributes") : "";
    }
}
