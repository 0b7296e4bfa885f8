// Stand-in for the Ingenico mPOS SDK (card reader and payment processor), which can't be had here.
package com.ingenico.mpos.sdk.callbacks;

import com.ingenico.mpos.sdk.constants.FirmwareUpdateAction;
import com.ingenico.mpos.sdk.data.FirmwareInfo;

public interface CheckFirmwareUpdateCallback {
    void done(Integer responseCode, FirmwareUpdateAction action, FirmwareInfo firmwareInfo);
}
