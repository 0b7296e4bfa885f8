// Stand-in for the Ingenico mPOS SDK (card reader and payment processor), which can't be had here.
package com.ingenico.mpos.sdk.callbacks;

public interface UpdateFirmwareCallback {
    void downloadProgress(Long downloadedSize, Long totalFileSize);

    void updateProgress(Integer progress, Integer step);

    void done(Integer responseCode);
}
