// Stand-in for the Ingenico mPOS SDK (card reader and payment processor), which can't be had here.
package com.ingenico.mpos.sdk.response;

import com.ingenico.mpos.sdk.data.Amount;

/**
 * A declined sale carries no transaction id.
 */
public class TransactionResponse {
    private final String transactionId;
    private final Amount amount;

    public TransactionResponse(String transactionId, Amount amount) {
        this.transactionId = transactionId;
        this.amount = amount;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public Amount getAmount() {
        return amount;
    }
}
