// Stand-in for the Roam reader API of the Ingenico card reader, which can't be had here.
package com.roam.roamreaderunifiedapi.data;

import com.roam.roamreaderunifiedapi.constants.CommunicationType;
import com.roam.roamreaderunifiedapi.constants.DeviceType;

/**
 * A card reader; for Bluetooth the identifier is the reader's Bluetooth address.
 */
public class Device {
    private final DeviceType type;
    private final CommunicationType connectionType;
    private final String name;
    private final String identifier;

    public Device(DeviceType type, CommunicationType connectionType, String name, String identifier) {
        this.type = type;
        this.connectionType = connectionType;
        this.name = name;
        this.identifier = identifier;
    }

    public CommunicationType getConnectionType() {
        return connectionType;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }
}
