// Stand-in for the Ingenico mPOS SDK (card reader and payment processor), which can't be had here.
package com.ingenico.mpos.sdk.data;

/**
 * Money in cents.
 */
public class Amount {
    private final String currency;
    private final Integer total;
    private final Integer subtotal;
    private final Integer tax;
    private final Integer discount;
    private final String discountDescription;
    private final Integer tip;

    public Amount(String currency, Integer total, Integer subtotal, Integer tax, Integer discount,
                  String discountDescription, Integer tip) {
        this.currency = currency;
        this.total = total;
        this.subtotal = subtotal;
        this.tax = tax;
        this.discount = discount;
        this.discountDescription = discountDescription;
        this.tip = tip;
    }

    public String getCurrency() {
        return currency;
    }

    public Integer getTotal() {
        return total;
    }

    public Integer getSubtotal() {
        return subtotal;
    }
}
