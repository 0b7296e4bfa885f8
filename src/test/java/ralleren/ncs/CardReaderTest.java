/*
 * Robolectric tests of the card-reader flow on the main screen. Setup provides a bonded Bluetooth
 * device named like a reader, stored reader credentials and a local HTTP server behind both API
 * URLs. Ingenico's static switches approveSales and swipedTrackData decide whether a sale is
 * approved and what card is swiped. tearDown resets those switches, the current trip and the
 * AVL_Service URLs, and stops the server.
 */
package ralleren.ncs;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.ingenico.mpos.sdk.Ingenico;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import ralleren.regencycab.BuildConfig;
import ralleren.regencycab.R;

import java.net.InetSocketAddress;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
    private Thread.UncaughtExceptionHandler handler;
    private HttpServer server;
    /**
     * Written on the server's thread and polled on the test thread, so it is volatile.
     */
    private volatile String inquiry;
    private TaxiPlexer activity;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // Port 0 lets the system pick a free port, and base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only InLoad requests are recorded, as the URI, a space, then the body. Every request
            // gets 200 with "{}".
            if (exchange.getRequestURI().getPath().startsWith("/inload/"))
                inquiry = exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes());
            // The length 2 matches the "{}" body.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        CabDispatch app = (CabDispatch) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(BLUETOOTH, BLUETOOTH_ADMIN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION,
                ACCESS_COARSE_LOCATION, MODIFY_AUDIO_SETTINGS, RECORD_AUDIO);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(reader).setName("RP450c-1234");
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
        // These preferences are read when the app launches: reader on, login credentials, and both
        // APIs pointed at the local server.
        app.getSharedPreferences("AVLPrefsFile", 0).edit().putBoolean("Ingenico", true)
                .putString("USER_NAME", "merchant").putString("USER_PASSWORD", "secret")
                .putString("SDHS_API_URL", base + "/api").putString("InLoadAPI_URL", base + "/inload").commit();
        activity = AndroidHost.launch();
    }

    @After
    public void tearDown() {
        Ingenico.approveSales = false;
        Ingenico.swipedTrackData = null;
        Ingenico.getInstance().release();
        // A fresh trip, so fare and extras do not leak into the next test.
        TaxiPlexer.currentTrip = new TaxiPlexer.Trip();
        AVL_Service.InLoadAPI_URL = "";
        AVL_Service.SDHS_API_URL = BuildConfig.SDHS_API_URL;
        server.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private void connectReader() {
        shadowOf(activity).clickMenuItem(TaxiPlexer.MENU_CARD_READER);
        // Item 0 is the only bonded device, the reader.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    @Test
    public void readerFromTheListTakesTheTripFareByCard() {
        connectReader();
        assertEquals("RP450c-1234", activity.selectedBluetoothDevice.getName());
        assertTrue(Ingenico.getInstance().device().connected());

        // A first sale with approveSales still false is declined, yet the reader login stays
        // active.
        TaxiPlexer.currentTrip.fare = 12.5;
        TaxiPlexer.currentTrip.Extras = "2.50";
        activity.findViewById(R.id.payByCardButton).performClick();
        assertEquals("Transaction Declined", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.ingenicoSdk.isIngenicoLogin);

        Ingenico.approveSales = true;
        activity.findViewById(R.id.payByCardButton).performClick();
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        // After success, the "updating transaction" progress dialog has been shown and already
        // dismissed.
        ProgressDialog update = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("updating transaction ...", shadowOf(update).getMessage().toString());
        assertFalse(update.isShowing());
    }

    @Test
    public void readerSetupAndPrepaidCardInquiryGoThroughLogin() throws Exception {
        shadowOf(activity).clickMenuItem(TaxiPlexer.MENU_READER_SETUP);
        // Setup before any reader is connected fails.
        assertEquals("Device setup failed: Device Setup Error", ShadowToast.getTextOfLatestToast());

        connectReader();
        shadowOf(activity).clickMenuItem(TaxiPlexer.MENU_READER_SETUP);
        assertEquals("Device setup successful", ShadowToast.getTextOfLatestToast());

        Ingenico.swipedTrackData = ";6011000000000004=2512?";
        // The prepaid flag sends the swiped track data to the InLoad inquiry instead of taking a
        // sale.
        activity.IS_PREPAID_CARD_REQUEST = true;
        activity.findViewById(R.id.payByCardButton).performClick();
        // Polls for up to 100 × 50 ms = 5 s, idling the main looper so posted callbacks run.
        for (int i = 0; i < 100 && inquiry == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The request goes to PrepaidCard/Process_Inquiry with a JSON body carrying the track
        // data.
        assertTrue(inquiry, inquiry.startsWith("/inload/PrepaidCard/Process_Inquiry {")
                && inquiry.contains("\"TrackData\":\";6011000000000004=2512?\""));
    }

    @Test
    public void readerSetupWithTheReaderOffOnlySaysSo() {
        RuntimeEnvironment.getApplication().getSharedPreferences("AVLPrefsFile", 0).edit()
                .putBoolean("Ingenico", false).commit();
        // A second launch, made after the reader was switched off, reads the new setting.
        TaxiPlexer off = AndroidHost.launch();
        shadowOf(off).clickMenuItem(TaxiPlexer.MENU_READER_SETUP);
        assertEquals("The card reader is off.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoffClearsTheLoginOnlyWhenTheReaderAgrees() {
        activity.ingenicoSdk.isIngenicoLogin = true;
        activity.ingenicoSdk.ingenicoLogOut();
        // Logoff with no connected reader fails and leaves the login flag set.
        assertEquals("Ingenico Logoff failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.ingenicoSdk.isIngenicoLogin);

        connectReader();
        shadowOf(activity).clickMenuItem(TaxiPlexer.MENU_READER_SETUP);
        activity.ingenicoSdk.ingenicoLogOut();
        assertEquals("Ingenico Logged off Successfully", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.ingenicoSdk.isIngenicoLogin);
    }
}
