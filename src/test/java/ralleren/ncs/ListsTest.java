/*
 * Robolectric tests of the lists the main screen fills from the API: the wall of trips and the
 * manifests, messages and receipts dialogs opened from the options menu. A local HttpServer
 * answers each path from the replies map. Each test fills replies first, launch writes preferences
 * that point the app at that server and starts it, and await drives the main looper until the rows
 * arrive. setUp and tearDown save and restore the AVL_Service statics that launch sets from those
 * preferences.
 */
package ralleren.ncs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ralleren.regencycab.R;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Reply bodies keyed by request path. The class-of-service rates reply is added in setUp, so
     * every test has it.
     */
    private final Map<String, String> replies = new HashMap<>();
    private HttpServer server;
    private Thread.UncaughtExceptionHandler savedHandler;
    private String savedApi, savedInLoad, savedUnit;
    private boolean savedAddress, savedName;

    @Before
    public void setUp() throws Exception {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        savedApi = AVL_Service.SDHS_API_URL;
        savedInLoad = AVL_Service.InLoadAPI_URL;
        savedUnit = AVL_Service.SDUnitOfDistance;
        savedAddress = AVL_Service.ShowAddressOnWall;
        savedName = AVL_Service.SDShowPassengerNameOnWall;
        replies.put("/api/Common/SDGetClassOfServiceRates",
                "{\"ResponseType\":\"SDGetClassOfServiceRatesResponse\",\"Rates\":[]}");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String reply = replies.get(exchange.getRequestURI().getPath());
            // An unknown path gets a 404 with "{}" as its body.
            byte[] body = (reply == null ? "{}" : reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        AVL_Service.SDHS_API_URL = savedApi;
        AVL_Service.InLoadAPI_URL = savedInLoad;
        AVL_Service.SDUnitOfDistance = savedUnit;
        AVL_Service.ShowAddressOnWall = savedAddress;
        AVL_Service.SDShowPassengerNameOnWall = savedName;
    }

    private TaxiPlexer launch(boolean showName, String unit, boolean showAddress) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        RuntimeEnvironment.getApplication().getSharedPreferences("AVLPrefsFile", 0).edit()
                .putString("SDHS_API_URL", base + "/api").putString("InLoadAPI_URL", base + "/inload")
                .putBoolean("SDShowPassengerNameOnWall", showName).putString("SDUnitOfDistance", unit)
                .putBoolean("ShowAddressOnWall", showAddress).putInt("SDTimeCallWallColorMinutes", 0)
                .putString("SDUnitOfCurrency", "$").commit();
        return AndroidHost.launch();
    }

    /**
     * Polls up to 100 times, 50 ms apart (5 s). The final assert fails the test if the condition
     * never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * With no arguments, the wall reply has an empty Trips array.
     */
    private void serveTrips(String... trips) {
        replies.put("/api/Common/SDGetSpecializedWallTrips",
                "{\"ResponseType\":\"SDGetSpecializedWallTripsResponse\",\"Trips\":[" + String.join(",", trips) + "]}");
    }

    /**
     * One wall trip in JSON. Fields other than number, pickup time, phone and distance are the
     * same for every trip, and distance is written as a bare number.
     */
    private static String trip(String number, String puTime, String phone, double distance) {
        return "{\"tripNumber\":\"" + number + "\",\"PUTime\":\"" + puTime + "\",\"CustomerName\":\"Ann Lee\","
                + "\"PhoneNumber\":\"" + phone + "\",\"ConfirmNumber\":\"C-" + number + "\","
                + "\"PUaddress\":\"12 Main St, Springfield\",\"PickupZone\":\"Z1\",\"DropZone\":\"Z2\","
                + "\"EstFare\":\"12.50\",\"EstMiles\":\"7\",\"AMBPassengers\":1,\"DistanceFromVehicle\":" + distance + "}";
    }

    /**
     * The pickup time is formatted "HHmmss ddMMyyyy", offset from now. For example, at(-7_200_000)
     * is two hours ago.
     */
    private static String at(long offsetMillis) {
        return new SimpleDateFormat("HHmmss ddMMyyyy", Locale.US).format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void wallRowsShowTheTripsAndGreyThePastOnes() throws Exception {
        // Trip 101 is two hours past and carries an HTML offer, spliced in by replacing the
        // object's only closing brace. Trip 102 is two hours ahead, and 103 has the fixed time
        // that means no pickup time.
        serveTrips(trip("101", at(-2 * 3600_000L), "5551234", 3.456).replace("}", ",\"HTMLOffer\":\"<b>Bonus</b>\"}"), trip("102", at(2 * 3600_000L), "5551234", 3.456),
                trip("103", "000000 01011900", "5551234", 3.456));
        TaxiPlexer activity = launch(true, "Mile", false);
        ListView list = activity.findViewById(R.id.wallList);
        await(() -> list.getAdapter().getCount() == 3);
        // No pickup time is not a past one.
        assertTrue(list.getAdapter().getView(2, null, list).isEnabled());

        View past = list.getAdapter().getView(0, null, list);
        // A past trip's row is grey and disabled, with a black fare.
        assertEquals(Color.GRAY, ((ColorDrawable) past.getBackground()).getColor());
        assertFalse(past.isEnabled());
        assertEquals(Color.BLACK, ((TextView) past.findViewById(R.id.fare)).getCurrentTextColor());
        // The past trip's row, recycled, takes the look of the current one.
        View future = list.getAdapter().getView(1, past, list);
        assertEquals(Color.BLACK, ((ColorDrawable) future.getBackground()).getColor());
        assertTrue(future.isEnabled());
        assertEquals(Color.WHITE, ((TextView) future.findViewById(R.id.fare)).getCurrentTextColor());
        assertEquals("102", future.getTag());
        assertEquals("Ann Lee", text(future, R.id.name));
        assertTrue(shown(future, R.id.name));
        assertEquals("5551234", text(future, R.id.phone));
        assertEquals("C-102", text(future, R.id.tripID));
        assertEquals("Z1", text(future, R.id.pickzone));
        assertEquals("Z2", text(future, R.id.dropzone));
        // The fare is the "$" currency preference followed by EstFare.
        assertEquals("$12.50", text(future, R.id.fare));
        // The unit "Mile" gives the suffix "mi" after EstMiles.
        assertEquals("7mi", text(future, R.id.mileage));
        // Ambulatory is 1 from AMBPassengers, and wheelchair shows 0 because the trip has no
        // wheelchair count.
        assertEquals("A:1  W:0", text(future, R.id.los));
        // 3.456 is shown with two decimals, so 3.46.
        assertEquals("Distance from pickup: 3.46mi", text(future, R.id.distanceFromPickUpLocation));
        // The date is the parsed PUTime of the second trip, formatted MM/dd/yy.
        assertEquals(new SimpleDateFormat("MM/dd/yy", Locale.US).format(activity.wallTrips.get(1).PUTime),
                text(future, R.id.pickdate));
    }

    @Test
    public void wallRulesForNamesPhonesUnitsDistanceAddressAndNoPickupTime() throws Exception {
        // Trip 201 is an hour ahead, with a ten-digit phone and distance -1. Trip 202 has no
        // pickup time and distance 2.
        serveTrips(trip("201", at(3600_000L), "9995550000", -1), trip("202", "000000 01011900", "5551234", 2));
        TaxiPlexer activity = launch(false, "KM", true);
        ListView list = activity.findViewById(R.id.wallList);
        await(() -> list.getAdapter().getCount() == 2);

        View hidden = list.getAdapter().getView(0, null, list);
        // With names off, the name is hidden, and this row also hides the phone and the distance.
        assertFalse(shown(hidden, R.id.name));
        assertFalse(shown(hidden, R.id.phone));
        assertFalse(shown(hidden, R.id.distanceFromPickUpLocation));
        // With addresses on, the pickup field shows the address without its house number, and the
        // zones are joined as "Z1-Z2".
        assertEquals("Main St, Springfield", text(hidden, R.id.pickzone));
        assertEquals("Z1-Z2", text(hidden, R.id.dropzone));
        View noTime = list.getAdapter().getView(1, hidden, list);
        assertFalse(shown(noTime, R.id.name));
        assertTrue(shown(noTime, R.id.phone));
        // The unit "KM" gives two decimals with "km", so 2 becomes "2.00km".
        assertEquals("Distance from pickup: 2.00km", text(noTime, R.id.distanceFromPickUpLocation));
        assertEquals("7km", text(noTime, R.id.mileage));
        // With no pickup time, the date and time fields are empty.
        assertEquals("", text(noTime, R.id.pickdate));
        assertEquals("", text(noTime, R.id.pickupTime));
        assertEquals("", TaxiPlexer.formatAddressOnOffer(null));
        // The leading token is dropped even with surrounding spaces or a letter after the digits.
        // An address without a number is kept as it is, and null gives "".
        assertEquals("Main St", TaxiPlexer.formatAddressOnOffer(" 12B Main St"));
        assertEquals("Main St", TaxiPlexer.formatAddressOnOffer("Main St"));
    }

    /**
     * The dialog open before the click is recorded, so the wait ends only when a new dialog
     * appears. The menu handler must also report the item as handled.
     */
    private ListAdapter openList(TaxiPlexer activity, int menu) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(menu)));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
    }

    @Test
    public void menuListsShowTheRowsOfManifestsMessagesAndReceipts() throws Exception {
        // An empty wall, so only the menu lists carry rows.
        serveTrips();
        // M8 carries an HTML offer, and its row is passed below to be recycled for M7.
        replies.put("/api/Common/SDGetManifestSummaryInfo", "{\"ResponseType\":\"SDGetManifestSummaryInfoResponse\","
                + "\"Manifests\":[{\"ManifestNumber\":\"M7\",\"RouteStartTime\":\"08:00\",\"MaxAmbulatory\":2,"
                + "\"MaxWC\":1,\"TotalNoOfTrip\":5,\"TotalDistMile\":\"40\"},{\"ManifestNumber\":\"M8\",\"HTMLOffer\":\"<b>Bonus</b>\"}]}");
        replies.put("/api/Common/SDGetCannedMessages", "{\"ResponseType\":\"SDGetCannedMessagesResponse\",\"Messages\":["
                + "{\"type\":\"INBOUND\",\"message\":\"On my way\",\"dateTime\":\"2024-05-01 10:15:30\"},"
                + "{\"type\":\"OUTBOUND\",\"sender_name\":\"Dispatch\",\"message\":\"Go to Z1\",\"dateTime\":\"2024-05-01 10:20:00\"}]}");
        replies.put("/inload/PrepaidCard/GetTripReceipts", "{\"ResponseType\":\"GetTripReceipts\",\"Transactions\":["
                + "{\"dtTransDate\":\"2024-05-01T10:15:30.123\",\"vReference\":\"R1\",\"dDebit\":\"5.00\",\"dCredit\":\"0.00\",\"dBalance\":\"95.00\"},"
                + "{\"dtTransDate\":\"2024-05-02T08:00:00\",\"vReference\":\"R2\",\"dBalance\":\"90.00\"}]}");
        TaxiPlexer activity = launch(true, "Mile", false);

        ListAdapter manifests = openList(activity, TaxiPlexer.MENU_MANIFESTS);
        assertEquals(2, manifests.getCount());
        // Drawn in the offer's recycled row.
        View manifest = manifests.getView(0, manifests.getView(1, null, null), null);
        assertEquals("M7", text(manifest, R.id.manifestNumber));
        // A recycled offer row still shows a white start time for a plain manifest.
        assertEquals(Color.WHITE, ((TextView) manifest.findViewById(R.id.startTime)).getCurrentTextColor());
        assertEquals("08:00", text(manifest, R.id.startTime));
        assertEquals("Max. A: 2", text(manifest, R.id.amulatory));
        assertEquals("Max. W: 1", text(manifest, R.id.weelchair));
        assertEquals("5 trips", text(manifest, R.id.totalTrips));
        // The total distance is TotalDistMile followed by " Mi".
        assertEquals("40 Mi", text(manifest, R.id.totalDistance));

        ListAdapter messages = openList(activity, TaxiPlexer.MENU_MESSAGES);
        assertEquals(2, messages.getCount());
        View inbound = messages.getView(0, null, null);
        View outbound = messages.getView(1, null, null);
        // INBOUND messages are labelled "Me". OUTBOUND messages show the sender_name.
        assertEquals("Me", text(inbound, R.id.type));
        assertEquals("On my way", text(inbound, R.id.message));
        // The seconds are cut from dateTime.
        assertEquals("2024-05-01 10:15", text(inbound, R.id.dateTime));
        assertEquals("Dispatch", text(outbound, R.id.type));
        assertEquals("Go to Z1", text(outbound, R.id.message));

        ListAdapter receipts = openList(activity, TaxiPlexer.MENU_RECEIPTS);
        assertEquals(2, receipts.getCount());
        ListView receiptList = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Receipt rows are built with the dialog's list view as their parent.
        View first = receipts.getView(0, null, receiptList);
        View second = receipts.getView(1, null, receiptList);
        assertEquals("Ref: R1", text(first, R.id.ref));
        // The ISO timestamp is split into date and time, and milliseconds are dropped.
        assertEquals("2024-05-01", text(first, R.id.date));
        assertEquals("10:15:30", text(first, R.id.time));
        // Receipts use "SAR", not the "$" preference.
        assertEquals("-: SAR5.00", text(first, R.id.debit));
        assertEquals("+: SAR0.00", text(first, R.id.credit));
        assertEquals("Bal: SAR95.00", text(first, R.id.balance));
        // A receipt missing debit and credit still shows its time and balance.
        assertEquals("08:00:00", text(second, R.id.time));
        assertEquals("Bal: SAR90.00", text(second, R.id.balance));
        // No toast means no list reported an error.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
