/*
 * Runs the soft meter inside a launched TaxiPlexer against a local HTTP server that records every
 * request and answers with one rate tier. It checks the fares shown on screen, stored in the trip
 * and reported back to the server. Drive builds standalone meters whose fare callbacks feed in the
 * next distance, so each tick's fare can be checked against the tier and hot-meter rules. The app
 * writes static settings in AVL_Service and TaxiPlexer, and these outlive a test, so they are
 * saved before each test and restored after it, once the meters and the OBD thread have been
 * stopped.
 */
package ralleren.ncs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import ralleren.ncs.adapters.ExtrasListAdapter;
import ralleren.ncs.classes.ClassOfService;
import ralleren.ncs.softmeter.Softmeter;
import ralleren.regencycab.R;

import java.io.InputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MeterTest {
    /**
     * Metres per mile; every distance the tests feed a meter is a count of miles times this.
     */
    static final float MILE = 1609.34f;
    // One tier: $3.00 to start, $0.25 for each 1/16 mile, no time charge.
    static final String RATES = "{\"ResponseType\":\"SDGetClassOfServiceRatesResponse\",\"Rates\":[{\"_TieredRange\":100,"
            + "\"_APF\":3,\"_PUM\":0,\"_PUT\":0,\"_ADU\":0.0625,\"_ADC\":0.25,\"_ATU\":0,\"_ATC\":0,\"_isHotMeter\":false}]}";

    HttpServer server;
    /**
     * Each request the server gets, as path, a space and body. The list is synchronized because
     * the server thread adds to it while the test thread reads it.
     */
    final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Meters built by Drive, finished in tearDown so their calculations stop.
     */
    final List<Softmeter> meters = new ArrayList<Softmeter>();
    Thread.UncaughtExceptionHandler handler;
    /**
     * Values of AVL_Service statics taken in setUp and written back in tearDown, since launching
     * the app loads the preferences into them.
     */
    String[] settings;
    float[] fees;
    TaxiPlexer activity;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        settings = new String[]{AVL_Service.SDHS_API_URL, AVL_Service.SDUnitOfCurrency, AVL_Service.SDUnitOfDistance};
        fees = new float[]{AVL_Service.SDTollAmount, AVL_Service.SDAirportFee, AVL_Service.SDDispatchFee, AVL_Service.SDSnowEmergencyFee};
        // Port 0 lets the system pick a free port; the URL stored below reads that port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            posts.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The last path segment picks the reply: the rates call gets RATES, and any other call
            // gets an empty trip list whose ResponseType is that name plus Response.
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] reply = (name.equals("SDGetClassOfServiceRates") ? RATES
                    : "{\"ResponseType\":\"" + name + "Response\",\"Trips\":[]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // Committed synchronously before launch, so the activity reads this server's URL, dollars
        // and miles, with the soft meter checkbox off.
        prefs().putString("SDHS_API_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/api")
                .putString("SDUnitOfCurrency", "$").putString("SDUnitOfDistance", "Mile")
                .putBoolean("softMeterCheckbox", false).commit();
        // A fresh trip, so fares and extras from another test don't carry over.
        TaxiPlexer.currentTrip = new TaxiPlexer.Trip();
    }

    @After
    public void tearDown() throws Exception {
        // The OBD reader thread is cancelled and joined for up to three seconds so it stops before
        // the next test.
        if (activity != null && activity.obd != null) {
            activity.obd.cancel();
            activity.obd.join(3000);
        }
        if (activity != null && activity.softmeter != null)
            activity.softmeter.finish();
        meters.forEach(Softmeter::finish);
        server.stop(0);
        AVL_Service.SDHS_API_URL = settings[0];
        AVL_Service.SDUnitOfCurrency = settings[1];
        AVL_Service.SDUnitOfDistance = settings[2];
        AVL_Service.SDTollAmount = fees[0];
        AVL_Service.SDAirportFee = fees[1];
        AVL_Service.SDDispatchFee = fees[2];
        AVL_Service.SDSnowEmergencyFee = fees[3];
        TaxiPlexer.currentTrip = new TaxiPlexer.Trip();
        TaxiPlexer.MeterExtras = "0.00";
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    static SharedPreferences.Editor prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AVLPrefsFile", 0).edit();
    }

    /**
     * Launches the activity and blocks until the rates fetched from the server fill tieredRates;
     * the meter button needs them.
     */
    void start() throws Exception {
        activity = AndroidHost.launch();
        waitFor(() -> !activity.tieredRates.isEmpty());
    }

    /**
     * Polls every 50 ms for up to 100 rounds, about five seconds, running queued main-looper work
     * each round so UI updates posted from other threads land. Fails if the condition is still
     * false.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    String fareText() {
        return ((TextView) activity.findViewById(R.id.fareText)).getText().toString();
    }

    @Test
    public void meterButtonRunsTheSoftMeterOnTheServersRates() throws Exception {
        start();
        View meterButton = activity.findViewById(R.id.meterButton);
        // The first click starts the meter, and the fare shows the $3.00 pickup from RATES.
        meterButton.performClick();
        waitFor(() -> fareText().equals("$3.00"));
        Softmeter meter = activity.softmeter;
        // One mile is sixteen 1/16-mile units at $0.25, so $3.00 + $4.00 = $7.00, both on screen
        // and in the trip.
        meter.setDeltaDistance(MILE);
        waitFor(() -> fareText().equals("$7.00"));
        assertEquals(7.0, TaxiPlexer.currentTrip.fare, 1e-6);

        // A second click stops the meter and clears activity.softmeter. Distance given to the old
        // meter afterwards must leave the shown fare unchanged, checked after 1.5 s.
        meterButton.performClick();
        assertNull(activity.softmeter);
        meter.setDeltaDistance(MILE);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$7.00", fareText());
    }

    /** Drives a meter tick by tick: each fare callback feeds the distance for the next tick. */
    class Drive implements Softmeter.FareUpdateCallback {
        /**
         * Fares in callback order; the blocking queue lets fares() wait for ticks arriving from
         * the meter's thread.
         */
        final BlockingQueue<Double> fares = new LinkedBlockingQueue<Double>();
        final float[] miles;
        final Softmeter meter;
        /**
         * Callbacks seen so far. After callback n the distance miles[n] is fed, so miles[0] is
         * never fed and the first fare is the pickup alone.
         */
        int tick;

        Drive(float[] miles, ClassOfService... tiers) {
            this.miles = miles;
            // Tiers keyed by their upper distance, _TieredRange; a second tier with the same range
            // would replace the first.
            TreeMap<Float, ClassOfService> rates = new TreeMap<Float, ClassOfService>();
            for (ClassOfService tier : tiers)
                rates.put(tier._TieredRange, tier);
            meter = new Softmeter("7", rates, "$", "Mile");
            meters.add(meter);
            meter.setFareUpdateCallback(this);
            meter.isSoftMeterMON = true;
            meter.startFareCalculation();
        }

        @Override
        public void onFareChanged(String trip, double fare, double distance, double time, double mi) {
            fares.add(fare);
            if (++tick < miles.length)
                meter.setDeltaDistance(miles[tick] * MILE);
        }

        /**
         * Waits up to five seconds for each of miles.length fares and fails on a timeout, so a
         * meter that stops ticking fails the test instead of hanging it.
         */
        double[] fares() throws InterruptedException {
            double[] result = new double[miles.length];
            for (int i = 0; i < result.length; i++) {
                Double fare = fares.poll(5, TimeUnit.SECONDS);
                assertNotNull(fare);
                result[i] = fare;
            }
            return result;
        }
    }

    /**
     * Builds a tier that charges pickup once and perHalfMile for each half mile (_ADU 0.5). _ATU
     * is 2/60 only when perTwoSeconds is positive and 0 otherwise. upTo becomes the tier's key in
     * Drive.
     */
    static ClassOfService tier(float upTo, float pickup, float perHalfMile, float perTwoSeconds, boolean hot) {
        ClassOfService tier = new ClassOfService();
        tier._TieredRange = upTo;
        tier._APF = pickup;
        tier._ADU = 0.5f;
        tier._ADC = perHalfMile;
        tier._ATU = perTwoSeconds > 0 ? 2 / 60f : 0;
        tier._ATC = perTwoSeconds;
        tier._isHotMeter = hot;
        return tier;
    }

    @Test
    public void tierIsChosenByTheDistanceBeforeEachTick() throws Exception {
        start();
        // Tick 0 charges the first tier's $1 pickup. Tick 1 adds 1.5 mi, priced by the first tier
        // because the distance before it is 0: three half miles at $1, giving 4. From 1.5 mi on,
        // the second tier charges $3 per half mile, giving 7 and then 10, and its $50 pickup is
        // never added.
        Drive drive = new Drive(new float[]{0, 1.5f, 0.5f, 0.5f},
                tier(1, 1, 1, 0, false), tier(10, 50, 3, 0, false));
        assertArrayEquals(new double[]{1, 4, 7, 10}, drive.fares(), 1e-4);

        // Quarter miles up to a mile, then half miles from what is charged so far.
        ClassOfService quarters = tier(1, 1, 1, 0, false);
        quarters._ADU = 0.25f;
        // With quarter miles, the first mile adds 4 × $1 for 5. At exactly 1 mi the first tier
        // still applies, so 0.5 mi adds 2 × $1 for 7. After that it is $3 per half mile: 10, then
        // 13.
        drive = new Drive(new float[]{0, 1, 0.5f, 0.5f, 0.5f}, quarters, tier(10, 50, 3, 0, false));
        assertArrayEquals(new double[]{1, 5, 7, 10, 13}, drive.fares(), 1e-4);
    }

    @Test
    public void hotMeterChargesDistanceAndTimeWhileOtherwiseDistanceRestartsTheClock() throws Exception {
        start();
        // Both meters get $1 pickup and $2 for the first mile. On the zero-distance tick and on
        // the last tick the hot meter also adds 0.1, ending at 5.2. The plain meter adds only $1
        // per half mile, ending at 5.
        float[] miles = {0, 1, 0, 0.5f, 0.5f};
        Drive hot = new Drive(miles, tier(Float.MAX_VALUE, 1, 1, 0.1f, true));
        Drive plain = new Drive(miles, tier(Float.MAX_VALUE, 1, 1, 0.1f, false));
        assertArrayEquals(new double[]{1, 3, 3.1, 4.1, 5.2}, hot.fares(), 1e-4);
        assertArrayEquals(new double[]{1, 3, 3, 4, 5}, plain.fares(), 1e-4);
    }

    @Test
    public void extrasDialogWritesTheCheckedPricesIntoTheTrip() throws Exception {
        // The dispatch fee in the preferences is 9, but the dialog shows the trip's own 2.25, so
        // the trip value is the one used.
        prefs().putFloat("SDTollAmount", 5.5f).putFloat("SDAirportFee", 3f).putFloat("SDDispatchFee", 9f)
                .putFloat("SDSnowEmergencyFee", 0f).commit();
        TaxiPlexer.currentTrip.tripNumber = "41";
        TaxiPlexer.currentTrip.dispatchFee = 2.25f;
        start();
        activity.findViewById(R.id.extrasButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // Idling lays out the list rows so getChildAt can return them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getAdapter() instanceof ExtrasListAdapter);
        String[] prices = new String[3];
        for (int i = 0; i < 3; i++)
            prices[i] = ((EditText) list.getChildAt(i).findViewById(R.id.tv_price)).getText().toString();
        // Toll, airport and dispatch show their prices with two decimals, and the dispatch row,
        // which has a fee on the trip, starts checked.
        assertArrayEquals(new String[]{"5.50", "3.00", "2.25"}, prices);
        assertTrue(((CheckBox) list.getChildAt(2).findViewById(R.id.checkBox)).isChecked());
        // The fourth row is built with getView since it may not be laid out, and its checkbox is
        // hidden.
        assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.checkBox).getVisibility());

        // Checking the toll row and typing three decimals: the field keeps only two, so 12.345
        // becomes 12.34.
        list.getChildAt(0).findViewById(R.id.checkBox).performClick();
        EditText toll = list.getChildAt(0).findViewById(R.id.tv_price);
        toll.setText("12.345");
        assertEquals("12.34", toll.getText().toString());
        assertEquals("7", activity.getFormattedValue("7"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TaxiPlexer.Trip trip = TaxiPlexer.currentTrip;
        // Airport stays 0 because its row is unchecked. Extras is 12.34 + 2.25 = 14.59, and the
        // trip joins localTrips and is posted to SDUpdateFareBreakdown with the same amounts.
        assertArrayEquals(new float[]{12.34f, 0f, 2.25f, 0f},
                new float[]{trip.tollAmount, trip.airportFee, trip.dispatchFee, trip.snowEmergency}, 1e-6f);
        assertEquals("14.59", trip.Extras);
        assertEquals("14.59", TaxiPlexer.MeterExtras);
        assertTrue(activity.localTrips.contains(trip));
        waitFor(() -> posts.stream().anyMatch(p -> p.startsWith("/api/Common/SDUpdateFareBreakdown ")
                && p.contains("\"Extras\":\"14.59\"") && p.contains("\"TollAmount\":\"12.34\"")));
    }

    @Test
    public void obdSpeedRepliesBecomeDistanceOnTheRunningMeter() throws Exception {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
        shadowOf(device).setName("OBDII");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The device is the only bonded one and is named OBDII, so the menu action can find it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Bytes written to this feeder become replies the app reads from the socket; the output
        // sink below collects what the app sends.
        PipedOutputStream elm = shadowOf(socket).getInputStreamFeeder();
        // Eight OK replies ending in the > prompt are queued before connecting, so the setup
        // commands find answers already waiting.
        for (int i = 0; i < 8; i++)
            elm.write("OK\r\r>".getBytes(StandardCharsets.US_ASCII));

        activity.findViewById(R.id.meterButton).performClick();
        waitFor(() -> fareText().equals("$3.00"));
        shadowOf(activity).clickMenuItem(TaxiPlexer.MENU_OBD);
        waitFor(() -> "OBD adapter connected".equals(ShadowToast.getTextOfLatestToast()));
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        // Everything sent so far is read at once, and the first command must be AT Z followed by a
        // carriage return.
        byte[] commands = new byte[sent.available()];
        sent.read(commands);
        assertTrue(new String(commands, StandardCharsets.US_ASCII).startsWith("AT Z\r"));

        // 255 km/h held for at least 1.5 s covers more than 1/16 mile.
        Thread.sleep(1500);
        elm.write("410DFF\r".getBytes(StandardCharsets.US_ASCII));
        elm.flush();
        waitFor(() -> "OBD connected".equals(ShadowToast.getTextOfLatestToast()));
        // The fare must reach $3.25, one $0.25 step over the pickup, and the screen must show that
        // same amount.
        waitFor(() -> TaxiPlexer.currentTrip.fare >= 3.25);
        assertEquals(String.format("$%.2f", TaxiPlexer.currentTrip.fare), fareText());
    }
}
