/*
 * Shows a web page in a WebView, taking the window title and the address from the launching
 * Intent's "title" and "url" extras. onCreate sets the title and layout, then passes the view and
 * address to loadDataInWebViewSettings. That method configures the WebView, appends driver and
 * vehicle numbers from AVL_Service.prefs to an address that already has a query string, and loads
 * it. The page can end the activity by calling closeWindow on the object registered as
 * "CallToAndroidFunction".
 */
package ralleren.ncs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ralleren.regencycab.R;

public class WebActivity extends Activity {

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(this.getIntent().getExtras().getString("title"));
        // setContentView must run before findViewById below, or the WebView lookup finds nothing.
        setContentView(R.layout.activity_web_screen);

        loadDataInWebViewSettings(findViewById(R.id.webView1), this.getIntent().getExtras().getString("url"));
    }

    /****************
     * Load The data in web view
     ****************/
    @SuppressLint("JavascriptInterface")
    private void loadDataInWebViewSettings(WebView webview, String url) {

        // An empty address only shows a toast; the WebView stays blank and the activity stays
        // open.
        if (url.isEmpty())
            Toast.makeText(this, "No link available for Schedule", Toast.LENGTH_SHORT).show();
        else {

            final WebSettings settings = webview.getSettings();

            settings.setLoadWithOverviewMode(false);
            settings.setUseWideViewPort(true);
            settings.setDomStorageEnabled(true); // for local storage
            settings.setJavaScriptEnabled(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // setMixedContentMode exists only from API 21, the level after KITKAT_WATCH, hence the
            // guard and the NewApi suppression.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            // Parameters are added only when the address has a "?". An address ending in "?" gets
            // no leading "&", so "x?" becomes "x?driverno=12&vehicleno=7", while "x?a=1" becomes
            // "x?a=1&driverno=12&vehicleno=7". Missing prefs fall back to "0".
            if (url.endsWith("?")) {
                url += "driverno=" + AVL_Service.prefs.getString("DriverID", "0") + "&vehicleno=" + AVL_Service.prefs.getString("VehicleID", "0");
            } else if (url.contains("?")) {
                url += "&driverno=" + AVL_Service.prefs.getString("DriverID", "0") + "&vehicleno=" + AVL_Service.prefs.getString("VehicleID", "0");
            }

            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            webview.setWebViewClient(new WebViewClient());

            webview.setWebChromeClient(new WebChromeClient());

            // Registered before loadUrl so the page can see the bridge object.
            webview.addJavascriptInterface(new myJavaScriptInterface(), "CallToAndroidFunction");
            webview.loadUrl(url);
        }
    }//load data in webview.

    public class myJavaScriptInterface {
        @JavascriptInterface
        public void closeWindow() {
            // JavascriptInterface methods run on a WebView background thread, so finish is posted
            // to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    finish();
                }
            });
        }
    }
}
