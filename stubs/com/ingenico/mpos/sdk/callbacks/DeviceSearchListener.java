// Stand-in for the Ingenico mPOS SDK (card reader and payment processor), which can't be had here.
package com.ingenico.mpos.sdk.callbacks;

import com.roam.roamreaderunifiedapi.data.Device;

public interface DeviceSearchListener {
    void onDeviceDiscovered(Device device);

    void onDiscoveryComplete();
}
