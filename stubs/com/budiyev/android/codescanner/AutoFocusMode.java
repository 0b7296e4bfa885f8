// Stand-in for the budiyev code scanner library, which can't be had here: the camera is a device,
// so frames are handed to CodeScannerView.onPreviewFrame and decoded with zxing core.
package com.budiyev.android.codescanner;

public enum AutoFocusMode {
    SAFE, CONTINUOUS
}
