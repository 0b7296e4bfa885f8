// Stand-in for the Roam reader API of the Ingenico card reader, which can't be had here.
package com.roam.roamreaderunifiedapi.constants;

public enum DeviceType {
    RP450c, G4x, RP350x
}
