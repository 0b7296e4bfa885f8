// Stand-in for the Ingenico mPOS SDK (card reader and payment processor), which can't be had here.
package com.ingenico.mpos.sdk;

import com.ingenico.mpos.sdk.callbacks.TransactionCallback;
import com.ingenico.mpos.sdk.data.Amount;
import com.ingenico.mpos.sdk.request.CreditSaleTransactionRequest;
import com.ingenico.mpos.sdk.response.TransactionResponse;

/**
 * The payment processor. It declines every sale (4940) unless Ingenico.approveSales is true.
 */
public class Payment {
    private final Ingenico ingenico;

    Payment(Ingenico ingenico) {
        this.ingenico = ingenico;
    }

    /**
     * This stub never waits for a card on the reader, unlike the real SDK; it decides only from
     * login, connection, amount and approveSales.
     */
    public void processCreditSaleTransactionWithCardReader(CreditSaleTransactionRequest request,
                                                           TransactionCallback callback) {
        Amount amount = request.getAmount();
        if (!ingenico.user().isLoggedIn())
            callback.done(4995, null);
        else if (!ingenico.device().connected())
            callback.done(6001, null);
        else if (amount.getTotal() == null || amount.getTotal() <= 0)
            callback.done(4990, null);
        else if (!Ingenico.approveSales)
            callback.done(4940, new TransactionResponse(null, amount));
        else {
            String transactionId;
            synchronized (Ingenico.class) {
                transactionId = "TX" + (++Ingenico.transactionCount);
                Ingenico.approvedTransactionIds.add(transactionId);
            }
            callback.done(0, new TransactionResponse(transactionId, amount));
        }
    }
}
