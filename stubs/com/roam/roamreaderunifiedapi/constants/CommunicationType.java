// Stand-in for the Roam reader API of the Ingenico card reader, which can't be had here.
package com.roam.roamreaderunifiedapi.constants;

public enum CommunicationType {
    AudioJack, Bluetooth, Usb
}
