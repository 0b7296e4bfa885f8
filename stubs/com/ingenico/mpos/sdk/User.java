// Stand-in for the Ingenico mPOS SDK (card reader and payment processor), which can't be had here.
package com.ingenico.mpos.sdk;

import com.ingenico.mpos.sdk.callbacks.EmailReceiptCallback;
import com.ingenico.mpos.sdk.callbacks.LoginCallback;
import com.ingenico.mpos.sdk.callbacks.LogoffCallback;
import com.ingenico.mpos.sdk.callbacks.UpdateTransactionCallback;

/**
 * The merchant session. Any non-empty user name and password log in.
 */
public class User {
    private boolean loggedIn = false;

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void login(String userName, String password, LoginCallback callback) {
        if (userName == null || userName.isEmpty())
            callback.done(4997);
        else if (password == null || password.isEmpty())
            callback.done(4996);
        else {
            loggedIn = true;
            callback.done(0);
        }
    }

    public void logOff(LogoffCallback callback) {
        if (loggedIn) {
            loggedIn = false;
            callback.done(0);
        } else
            callback.done(4995);
    }

    /**
     * Only transactions this processor approved can be updated; others give 4967. The stand-in
     * looks only at transactionId.
     */
    public void updateTransaction(String transactionId, String signature, String transConfirmId,
                                  boolean first, boolean second, UpdateTransactionCallback callback) {
        callback.done(Ingenico.approvedTransactionIds.contains(transactionId) ? 0 : 4967);
    }

    public void sendEmailReceipt(String email, String transactionId, EmailReceiptCallback callback) {
        callback.done(0);
    }
}
