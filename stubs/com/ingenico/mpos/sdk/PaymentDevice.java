// Stand-in for the Ingenico mPOS SDK (card reader and payment processor), which can't be had here.
package com.ingenico.mpos.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ingenico.mpos.sdk.callbacks.CheckDeviceSetupCallback;
import com.ingenico.mpos.sdk.callbacks.CheckFirmwareUpdateCallback;
import com.ingenico.mpos.sdk.callbacks.DeviceSearchListener;
import com.ingenico.mpos.sdk.callbacks.DeviceSetupCallback;
import com.ingenico.mpos.sdk.callbacks.ReadCardDataCallback;
import com.ingenico.mpos.sdk.callbacks.UpdateFirmwareCallback;
import com.ingenico.mpos.sdk.constants.FirmwareUpdateAction;
import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;
import com.roam.roamreaderunifiedapi.data.Device;

import java.util.List;

/**
 * The card reader. initialize connects to the selected reader, or to the audio jack when the
 * reader type is one of the audio jack types.
 */
public class PaymentDevice {
    private DeviceType type;
    private List<DeviceType> audioJackDeviceTypes;
    private Device selectedDevice;
    private boolean connected = false;

    public void setDeviceType(DeviceType type) {
        this.type = type;
    }

    public DeviceType getType() {
        return type;
    }

    public void setAudioJackDeviceTypes(List<DeviceType> audioJackDeviceTypes) {
        this.audioJackDeviceTypes = audioJackDeviceTypes;
    }

    public void select(Device device) {
        selectedDevice = device;
    }

    public void initialize(Context context) {
        connected = selectedDevice != null
                || (audioJackDeviceTypes != null && audioJackDeviceTypes.contains(type));
    }

    public boolean connected() {
        return connected;
    }

    /**
     * Reports every Bluetooth device bonded to this phone as an RP450c reader.
     */
    public void search(Context context, DeviceSearchListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice bluetoothDevice : adapter.getBondedDevices())
                listener.onDeviceDiscovered(new Device(DeviceType.RP450c, CommunicationType.Bluetooth,
                        bluetoothDevice.getName(), bluetoothDevice.getAddress()));
        }
        listener.onDiscoveryComplete();
    }

    public void setup(DeviceSetupCallback callback) {
        callback.done(connected ? 0 : 4939);
    }

    public void checkDeviceSetup(CheckDeviceSetupCallback callback) {
        callback.done(connected ? 0 : 4981, false);
    }

    public void checkFirmwareUpdate(CheckFirmwareUpdateCallback callback) {
        callback.done(0, FirmwareUpdateAction.None, null);
    }

    public void updateFirmware(UpdateFirmwareCallback callback) {
        callback.done(0);
    }

    /**
     * Hands over the track data of the swiped card (Ingenico.swipedTrackData); 4903 when no card
     * was swiped or no reader is connected.
     */
    public void readCardData(ReadCardDataCallback callback) {
        if (!connected || Ingenico.swipedTrackData == null)
            callback.done(4903, null);
        else
            callback.done(0, Ingenico.swipedTrackData);
    }
}
