// Stand-in for the Ingenico mPOS SDK (card reader and payment processor), which can't be had here.
package com.ingenico.mpos.sdk.data;

/**
 * The stand-in reader never has firmware to offer, so this carries nothing.
 */
public class FirmwareInfo {
}
