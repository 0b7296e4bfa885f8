package ralleren.ncs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.ScanMode;

import ralleren.regencycab.R;

/**
 * Scans a code with the camera and returns its text to the caller under the "result" extra, with
 * result code 38.
 */
public class ScannerActivity extends Activity {
    private CodeScanner codeScanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_scanner);

            // Find the CodeScannerView from the layout file
            CodeScannerView scannerView = findViewById(R.id.scanner_view);

            // Create a new CodeScanner instance
            codeScanner = new CodeScanner(this, scannerView);

            Button btnSwitchCamera = findViewById(R.id.btn_switch_camera);
            // Set the camera to use for scanning
            codeScanner.setCamera(-2);

            // Set the formats to scan
            codeScanner.setFormats(CodeScanner.ALL_FORMATS);

            // Set the auto-focus mode
            codeScanner.setAutoFocusMode(AutoFocusMode.SAFE);

            // Set the mode in which the scanner operates
            codeScanner.setScanMode(ScanMode.SINGLE);

            // In SINGLE mode the preview stops after the first decode, so tapping the view
            // restarts it.
            codeScanner.setAutoFocusEnabled(true);

            // Disable the flash
            codeScanner.setFlashEnabled(false);

            btnSwitchCamera.setOnClickListener(view -> {
                if (codeScanner.getCamera() == -2) {
                    codeScanner.setCamera(-1);
                } else {
                    codeScanner.setCamera(-2);
                }
            });
            // Handle scan results
            codeScanner.setDecodeCallback(result -> {
                // Handle the scan result
                Log.d("QRScan", "Scan result: " + result.getText());

                // The decode callback may run off the main thread, so the toast and the finish are
                // posted to it.
                runOnUiThread(() -> {
                    showToast("Scan result: " + result.getText());
                    Intent intent = new Intent();
                    intent.putExtra("result", result.getText());
                    // Result code 38 is custom rather than RESULT_OK, so callers must check for
                    // 38.
                    setResult(38, intent);
                    finish();
                });
            });

            // Handle scan errors
            codeScanner.setErrorCallback(error -> {
                // Handle the scan error
                String errorMessage = "Camera initialization error: " + error.getMessage();
                Log.d("QRScan", errorMessage);
                runOnUiThread(() -> showToast(errorMessage));
            });

            // Restart the preview when the view is clicked
            scannerView.setOnClickListener(view -> {
                codeScanner.startPreview();
            });
        } catch (Exception e) {
            showToast("[Exception in ScannerActivity:onCreate]" + e.getLocalizedMessage());
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // The camera is reacquired here because onPause releases it.
            codeScanner.startPreview();
        } catch (Exception e) {
            showToast("[Exception in ScannerActivity:onResume]" + e.getLocalizedMessage());
        }
    }

    @Override
    protected void onPause() {
        try {
            // Release the camera resources
            codeScanner.releaseResources();
            super.onPause();
        } catch (Exception e) {
            showToast("[Exception in ScannerActivity:onPause]" + e.getLocalizedMessage());
        }
    }

    // Helper method to show toast messages
    private void showToast(String message) {
        try {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
