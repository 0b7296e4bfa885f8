// Stand-in for the Ingenico mPOS SDK (card reader and payment processor), which can't be had here.
package com.ingenico.mpos.sdk.callbacks;

import com.ingenico.mpos.sdk.response.TransactionResponse;

public interface TransactionCallback {
    void done(Integer responseCode, TransactionResponse response);
}
