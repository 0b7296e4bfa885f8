/*
 * Tests helpers across the app: the QR scanner activity, the web page activity, reverse geocoding,
 * SOAP calls, and plain record and math helpers. Each test sets `status` and `reply`, and a local
 * HTTP server answers with them. The server also records the last request's path, body and
 * Authorization header. The after-test method stops the server and restores the static AVL_Service
 * settings that tests overwrite, so one test's values do not reach the next.
 */
package ralleren.ncs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import ralleren.ncs.classes.*;
import ralleren.ncs.google.ReverseGeoCode;
import ralleren.ncs.webhandler.*;
import ralleren.regencycab.R;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    private HttpServer server;
    private String base;
    /**
     * These are volatile because the server's handler thread writes them while the test thread
     * reads them.
     */
    private volatile int status;
    private volatile String reply, request, auth;
    private Address address;
    /**
     * This captures the static preferences at construction, so the after-test method can put them
     * back after a test swaps them.
     */
    private final android.content.SharedPreferences prefs = AVL_Service.prefs;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The URI and body are joined by a space, so a request with no body ends in a trailing
            // space.
            request = exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes());
            auth = exchange.getRequestHeaders().getFirst("Authorization");
            // The content length is the reply's character count, which equals its byte count for
            // the ASCII replies used here.
            exchange.sendResponseHeaders(status, reply.length());
            exchange.getResponseBody().write(reply.getBytes());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        AVL_Service.prefs = prefs;
        AVL_Service.ITCMapServiceURL = AVL_Service.ITCMapServiceUserName = AVL_Service.ITCMapServicePassword = "";
    }

    @Test
    public void scannerReturnsTheTextOfTheCodeInTheFrame() throws Exception {
        Activity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // The scanner is a private field of the activity, so it is read by reflection.
        CodeScanner scanner = ReflectionHelpers.getField(activity, "codeScanner");
        // One click sets camera -1 and a second sets -2, so each click changes the camera rather
        // than keeping it.
        activity.findViewById(R.id.btn_switch_camera).performClick();
        assertEquals(-1, scanner.getCamera());
        activity.findViewById(R.id.btn_switch_camera).performClick();
        assertEquals(-2, scanner.getCamera());
        BitMatrix code = new QRCodeWriter().encode("TRIP-4711", BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[200 * 200];
        // This builds a 200x200 luminance frame row by row at index y*200+x: dark modules become 0
        // and light ones 255.
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                frame[y * 200 + x] = (byte) (code.get(x, y) ? 0 : 255);
        ((CodeScannerView) activity.findViewById(R.id.scanner_view)).onPreviewFrame(frame, 200, 200);
        assertTrue(activity.isFinishing());
        // A decoded code ends the activity with result code 38 and the code's text under "result".
        assertEquals(38, shadowOf(activity).getResultCode());
        assertEquals("TRIP-4711", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    /**
     * This starts WebActivity with a title and a URL through create, start and resume, so the page
     * load has already been attempted on return.
     */
    private Activity openPage(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("title", "Schedule").putExtra("url", url);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.webView1));
    }

    @Test
    public void webPageGetsTheIdsAndClosesFromScript() {
        // commit() writes synchronously, so the IDs are stored before the activity reads them.
        AVL_Service.prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AVLPrefsFile", 0);
        AVL_Service.prefs.edit().putString("DriverID", "12").putString("VehicleID", "7").commit();
        Activity page = openPage("http://127.0.0.1/s?");
        // A URL ending in "?" gets the driver and vehicle parameters appended directly. A URL that
        // already has a query gets them after "&". A URL without "?" loads unchanged, and an empty
        // one loads nothing and shows a toast naming the title.
        assertEquals("http://127.0.0.1/s?driverno=12&vehicleno=7", web(page).getLastLoadedUrl());
        assertEquals("http://127.0.0.1/s?a=1&driverno=12&vehicleno=7",
                web(openPage("http://127.0.0.1/s?a=1")).getLastLoadedUrl());
        assertEquals("http://127.0.0.1/s", web(openPage("http://127.0.0.1/s")).getLastLoadedUrl());
        assertNull(web(openPage("")).getLastLoadedUrl());
        assertEquals("No link available for Schedule", ShadowToast.getTextOfLatestToast());

        ((WebActivity.myJavaScriptInterface) web(page).getJavascriptInterface("CallToAndroidFunction")).closeWindow();
        assertTrue(page.isFinishing());
    }

    /**
     * This polls up to 100 times at 50 ms, about 5 seconds, idling the main looper so the posted
     * callback can run. It returns null if no address arrives.
     */
    private Address geocode() throws Exception {
        address = null;
        ReverseGeoCode geoCode = new ReverseGeoCode();
        geoCode.setReverseGeoCodeCallBack(result -> address = result);
        geoCode.performReverseGeoCode(RuntimeEnvironment.getApplication(), 39.78, -89.65);
        for (int i = 0; i < 100 && address == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return address;
    }

    @Test
    public void reverseGeocodeComposesTheAddressLine() throws Exception {
        AVL_Service.ITCMapServiceURL = base + "/maps/";
        AVL_Service.ITCMapServiceUserName = "map";
        AVL_Service.ITCMapServicePassword = "pw";
        status = 200;
        // org.json accepts single-quoted strings, so the reply needs no escaped double quotes.
        reply = "{'status':'OK','results':[{'address_components':[{'long_name':'12','types':['street_number']},"
                + "{'long_name':'Main St','types':['route']},{'long_name':'Springfield','types':['locality']},"
                + "{'long_name':'Illinois','types':['administrative_area_level_1']},{'long_name':'62701',"
                + "'types':['postal_code']},{'short_name':'US','types':['country']}]}]}";
        // The line joins the parts as "number route, locality, state postcode, country". For
        // example, it gives "12 Main St, Springfield, Illinois 62701, US".
        assertEquals("12 Main St, Springfield, Illinois 62701, US", geocode().getAddressLine(0));
        // The lookup is a bodyless GET to geocode under the map URL, so the recorded request ends
        // in a space.
        assertEquals("/maps/geocode?AppType=PDA&latlng=39.78,-89.65 ", request);
        // The credentials go as HTTP Basic auth: "user:password" in Base64 with no line wrapping.
        assertEquals("Basic " + Base64.encodeToString("map:pw".getBytes(), Base64.NO_WRAP), auth);

        reply = "{'status':'ZERO_RESULTS','results':[]}";
        // A ZERO_RESULTS reply still yields an address, whose first line is "Unknown Address".
        assertEquals("Unknown Address", geocode().getAddressLine(0));
    }

    @Test
    public void soapCallParsesTheResultOrReportsTheFault() {
        String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
        status = 200;
        reply = envelope + "<GetThingResponse xmlns=\"http://Ralleren.net/\"><GetThingResult>42</GetThingResult>"
                + "</GetThingResponse></soap:Body></soap:Envelope>";
        WS_Response response = CallingWS.submit(base + "/ws", "http://Ralleren.net/GetThing",
                new StringBuffer("<Id>5</Id></GetThing></soap:Body></soap:Envelope>"));
        assertFalse(response.error);
        assertEquals("42", response.result);
        assertTrue(request, request.contains("<soap:Body><GetThing xmlns=\"http://Ralleren.net/\"><AffiliateId>"
                + CabDispatch.AFFID + "</AffiliateId><Id>5</Id></GetThing>"));

        // A 500 reply carrying a soap:Fault sets the error flag and passes the faultstring text
        // through.
        status = 500;
        reply = envelope + "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Unknown trip</faultstring>"
                + "</soap:Fault></soap:Body></soap:Envelope>";
        response = CallingWS.submit(base + "/ws", "http://Ralleren.net/GetThing", new StringBuffer("</GetThing>"));
        assertTrue(response.error);
        assertEquals("Unknown trip", response.errorString);
    }

    @Test
    public void recordAndHelperRules() throws Exception {
        // Every API code from 2 to 41 whose name starts with "SD" must map back from its name plus
        // "Response".
        for (int code = 2; code <= 41; code++) {
            if (APIs.getApiName(code).startsWith("SD"))
                assertEquals(code, APIs.GetApiCalled(APIs.getApiName(code) + "Response"));
        }
        // A name with "callout" inside other text still resolves to the callout request.
        assertEquals(APIs.CALLOUT_REQUEST, APIs.GetApiCalled("xxcalloutyy"));
        assertEquals(AVL_Service.SDHS_API_URL, APIs.GetURIFor(APIs.CLEAR_TRIP));
        // With or without a trailing slash on the map URL, the geocode URI gets exactly one slash.
        AVL_Service.ITCMapServiceURL = "http://127.0.0.1/maps/";
        assertEquals("http://127.0.0.1/maps/geocode", APIs.GetURIFor(APIs.REVERSE_GEOCODE));
        AVL_Service.ITCMapServiceURL = "http://127.0.0.1/maps";
        assertEquals("http://127.0.0.1/maps/geocode", APIs.GetURIFor(APIs.REVERSE_GEOCODE));

        Affiliate affiliate = new Affiliate();
        affiliate.fromJSON(new JSONObject("{'AffiliateName':'Regency','iAffiliateID':'3','isFamilyOwner':true}"));
        // A second parse with only a name resets the ID to "" and the owner flag to false. Keys
        // missing from the JSON therefore clear earlier values rather than keep them.
        affiliate.fromJSON(new JSONObject("{'AffiliateName':'Metro'}"));
        assertEquals("Metro", affiliate.getAffiliateName());
        assertEquals("", affiliate.getiAffiliateID());
        assertFalse(affiliate.getFamilyOwner());

        assertEquals(3.14, CabDispatch.round(3.14159, 2), 0);
        try {
            // A negative number of places is rejected with IllegalArgumentException.
            CabDispatch.round(1.0, -1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Each byte becomes two uppercase hex digits with the leading zero kept, and null gives
        // "".
        assertEquals("0AFF", CabDispatch.byteArrayToHexString(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("", CabDispatch.byteArrayToHexString(null));
        // The difference truncates toward zero: 119,999 ms is 1.99 minutes and gives 1, and
        // -90,000 ms is -1.5 minutes and gives -1.
        assertEquals(1, CabDispatch.getDateDiff(new Date(0), new Date(119_999), TimeUnit.MINUTES));
        assertEquals(-1, CabDispatch.getDateDiff(new Date(90_000), new Date(0), TimeUnit.MINUTES));

        // The string joins fields with "^": the ten JSON numbers as doubles, then the static
        // distance and currency units, then three values the JSON does not set (true, false,
        // "Taxi").
        ClassOfService rate = TaxiPlexer.classOfServiceFromJSON(new JSONObject("{'_ClassOfServiceID':3,'_APF':1,"
                + "'_PUM':2,'_PUT':4,'_ADU':5,'_ADC':6,'_ATU':7,'_ATC':8,'_APC':9,'_CPC':10,'_AST':11}"));
        assertEquals("3.0^1.0^2.0^4.0^5.0^6.0^7.0^8.0^9.0^10.0^" + AVL_Service.SDUnitOfDistance + "^"
                + AVL_Service.SDUnitOfCurrency + "^true^false^Taxi", rate.toString());
    }
}
