// Stand-in for the Ingenico mPOS SDK (card reader and payment processor), which can't be had here.
package com.ingenico.mpos.sdk.request;

import com.ingenico.mpos.sdk.data.Amount;
import com.ingenico.mpos.sdk.data.Product;

import java.util.List;

public class CreditSaleTransactionRequest {
    private final Amount amount;
    private final List<Product> products;
    private final String clerkId;
    private final String longitude;
    private final String latitude;
    private final String transactionGroupId;

    public CreditSaleTransactionRequest(Amount amount, List<Product> products, String clerkId, String longitude,
                                        String latitude, String transactionGroupId) {
        this.amount = amount;
        this.products = products;
        this.clerkId = clerkId;
        this.longitude = longitude;
        this.latitude = latitude;
        this.transactionGroupId = transactionGroupId;
    }

    public Amount getAmount() {
        return amount;
    }
}
