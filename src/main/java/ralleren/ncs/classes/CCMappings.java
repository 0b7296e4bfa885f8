/*
 * Holds one card-mapping row: card type, processing company, card series and affiliate id, joined
 * with "|" by toString. The constructor, setCreditCardType and setCardProcessingCompany upper-case
 * type and company. getCreditCardType and getCardProcessingCompany trim them on read.
 */
package ralleren.ncs.classes;

public class CCMappings {

    private String CreditCardType;
    private String CreditCardCompany;
    private String CardSeries;
    private int iAffiliateID;

    /**
     * The type and company arguments must be non-null because toUpperCase is called on them.
     * Example: (" visa ", "abc", "4", 5) stores " VISA " and "ABC".
     */
    public CCMappings(String sCreditCardType, String sCreditCardCompany, String sCardSeries, int iRawAffiliateId) {
        CreditCardType = sCreditCardType.toUpperCase();
        CreditCardCompany = sCreditCardCompany.toUpperCase();
        CardSeries = sCardSeries;
        iAffiliateID = iRawAffiliateId;
    }

    public String getCardSeries() {
        return CardSeries;
    }

    public void setCardSeries(String cardSeries) {
        this.CardSeries = cardSeries;
    }


    /**
     * Reads the same field as getCardProcessingCompany but untrimmed. setCreditCardCompany stores
     * its argument without upper-casing.
     */
    public String getCreditCardCompany() {
        return CreditCardCompany;
    }

    public void setCreditCardCompany(String creditCardCompany) {
        this.CreditCardCompany = creditCardCompany;
    }

    public String getCreditCardType() {
        return CreditCardType.trim();
    }

    public void setCreditCardType(String creditCardType) {
        this.CreditCardType = creditCardType.toUpperCase();
    }

    public String getCardProcessingCompany() {
        return CreditCardCompany.trim();
    }

    public void setCardProcessingCompany(String processingCompany) {
        this.CreditCardCompany = processingCompany.toUpperCase();
    }


    public int getiAffiliateID() {
        return iAffiliateID;
    }

    public void setiAffiliateID(int iAffiliateID) {
        this.iAffiliateID = iAffiliateID;
    }

    /**
     * Uses the stored fields untrimmed, so the constructor example gives " VISA |ABC|4|5".
     */
    @Override
    public String toString() {

        return CreditCardType + "|" + CreditCardCompany + "|" + CardSeries + "|" + iAffiliateID;

    }
}
