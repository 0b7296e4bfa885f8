/*
 * Holds one affiliate record read from an org.json JSONObject, with plain getters and setters for
 * its four values. fromJSON overwrites every field and uses "" or false when a key is absent.
 */
package ralleren.ncs.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Affiliate {

    private String AffiliateName = "";
    private String iAffiliateID = "";
    /**
     * Boxed, so setFamilyOwner(null) is stored and getFamilyOwner then returns null.
     */
    private Boolean isFamilyOwner = false;
    private String iFamilyOwnerID = "";

    /**
     * Absent keys reset the field to its default, so a call never keeps values from an earlier
     * object. A present value the getter cannot convert throws JSONException, and fields assigned
     * before that line stay overwritten.
     */
    public void fromJSON(JSONObject obj) throws JSONException {

        AffiliateName  = (obj.has("AffiliateName")) ? obj.getString("AffiliateName"): "";
        iAffiliateID   = (obj.has("iAffiliateID")) ? obj.getString("iAffiliateID"): "";
        isFamilyOwner = (obj.has("isFamilyOwner")) ? obj.getBoolean("isFamilyOwner"): false;
        iFamilyOwnerID  = (obj.has("iFamilyOwnerID")) ? obj.getString("iFamilyOwnerID"): "";
    }

    public String getAffiliateName() {
        return AffiliateName;
    }

    public void setAffiliateName(String affiliateName) {
        this.AffiliateName = affiliateName;
    }

    public String getiAffiliateID() {
        return iAffiliateID;
    }

    public void setiAffiliateID(String iAffiliateID) {
        this.iAffiliateID = iAffiliateID;
    }

    public Boolean getFamilyOwner() {
        return isFamilyOwner;
    }

    public void setFamilyOwner(Boolean familyOwner) {
        isFamilyOwner = familyOwner;
    }

    public String getiFamilyOwnerID() {
        return iFamilyOwnerID;
    }

    public void setiFamilyOwnerID(String iFamilyOwnerID) {
        this.iFamilyOwnerID = iFamilyOwnerID;
    }
}
