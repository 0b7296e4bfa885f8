// Stand-in for the budiyev code scanner library, which can't be had here: the camera is a device,
// so frames are handed to CodeScannerView.onPreviewFrame and decoded with zxing core.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Where the camera's preview frames arrive; each frame goes to the CodeScanner attached to this
 * view.
 */
public class CodeScannerView extends FrameLayout {
    private CodeScanner codeScanner;

    public CodeScannerView(Context context) {
        super(context);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setCodeScanner(CodeScanner codeScanner) {
        this.codeScanner = codeScanner;
    }

    /**
     * A preview frame: luminance holds the grey (Y plane) bytes, width * height of them first.
     */
    public void onPreviewFrame(byte[] luminance, int width, int height) {
        if (codeScanner != null)
            codeScanner.decode(luminance, width, height);
    }
}
