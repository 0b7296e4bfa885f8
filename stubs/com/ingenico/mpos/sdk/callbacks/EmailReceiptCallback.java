// Stand-in for the Ingenico mPOS SDK (card reader and payment processor), which can't be had here.
package com.ingenico.mpos.sdk.callbacks;

public interface EmailReceiptCallback {
    void done(Integer responseCode);
}
