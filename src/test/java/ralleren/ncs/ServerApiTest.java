/*
 * Checks the HTTP layer against a local server whose replies are set per API name. It covers the
 * request body and log file TaxiPlexer produces at launch, the error toast, and how
 * HttpVolleyRequests turns replies, HTTP errors and refused connections into a code, a status and
 * a text for its listener. The server records request bodies by path in bodies. Listener results
 * land in received under a tag, so a test can wait for a count and then compare each result.
 */
package ralleren.ncs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ralleren.ncs.classes.APIs;
import ralleren.ncs.classes.HttpVolleyRequests;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    /**
     * Default reply for any API with no entry in replies, written as status code, a space, then
     * body.
     */
    private static final String NOT_FOUND = "404 {\"message\":\"No such driver\",\"type\":\"NotFound\"}";
    /**
     * Keyed by the last path segment, with values in the NOT_FOUND form. The maps are concurrent
     * because the server thread uses them while the test thread does too.
     */
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> received = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;
    private String savedUrl;
    private Thread.UncaughtExceptionHandler savedHandler;
    private TaxiPlexer activity;

    @Before
    public void setUp() throws Exception {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        savedUrl = AVL_Service.SDHS_API_URL;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            bodies.put(path, new String(exchange.getRequestBody().readAllBytes()));
            // A split limit of 2 keeps spaces inside the body; the part before the first space
            // becomes the HTTP status.
            String[] reply = replies.getOrDefault(path.substring(path.lastIndexOf('/') + 1), NOT_FOUND).split(" ", 2);
            byte[] out = reply[1].getBytes();
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
        // Stored before launch, so the activity sends to this server with lang fr and DeviceNum
        // TAXI-42.
        RuntimeEnvironment.getApplication().getSharedPreferences("AVLPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("SDHS_API_URL", base).putString("AppLanguage", "fr").putString("DeviceID", "TAXI-42")
                .commit();
        activity = AndroidHost.launch();
    }

    @After
    public void tearDown() {
        server.stop(0);
        AVL_Service.SDHS_API_URL = savedUrl;
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    /**
     * Polls for up to 200 rounds of 50 ms, about ten seconds, idling the main looper. Unlike an
     * assertion it returns quietly on timeout, leaving the checks that follow to fail.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Posts the API numbered code with empty parameters. The listener stores code/status/text,
     * where text is the error field followed by responseMessage; optString gives an empty string
     * for a missing field.
     */
    private void post(int code, String tag) {
        new HttpVolleyRequests(activity, (c, json, status, t) -> received.put(t,
                c + "/" + status + "/" + json.optString("error") + json.optString("responseMessage")))
                .postHttp(code, new HashMap<>(), false, 0, tag);
    }

    /**
     * Reads the Volley-<api>.txt log from the files directory. Any read failure, such as the file
     * not existing yet, gives an empty string, so await keeps polling.
     */
    private String log(String apiName) {
        try {
            return Files.readString(activity.getFilesDir().toPath().resolve("Volley-" + apiName + ".txt"));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void taxiPlexerPostsToTheConfiguredServerAndToastsAnErrorReply() throws Exception {
        // Launch alone sends the wall trips request. With no reply set the server answers
        // NOT_FOUND, and the log gains a Response: section once that reply is handled.
        await(() -> log("SDGetSpecializedWallTrips").contains("Response:"));

        // The toast puts Error and the status on the first line, then the message and the type
        // from the reply body.
        assertEquals("Error 404\nNo such driver\nNotFound", ShadowToast.getTextOfLatestToast());
        JSONObject body = new JSONObject(bodies.get("/api/Common/SDGetSpecializedWallTrips"));
        assertEquals("TAXI-42", body.getString("DeviceNum"));
        assertEquals(CabDispatch.AFFID, body.getString("AffiliateId"));
        assertEquals("fr", body.getString("lang"));
        // MsgTag is a timestamp in the form yyyy-MM-dd HH:mm:ss.
        assertTrue(body.getString("MsgTag").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        String log = log("SDGetSpecializedWallTrips");
        // The log starts with two line breaks, then the full URL, then the request JSON.
        assertTrue(log, log.startsWith("\n\n" + base + "/Common/SDGetSpecializedWallTrips\n{"));
        assertTrue(log, log.contains("Response:\n{") && log.contains("No such driver"));
    }

    @Test
    public void repliesAndFailuresReachTheListenerWithTheirCodeStatusAndText() throws Exception {
        // This reply names a different ResponseType from the request, and the listener receives
        // the code of the named type, GET_SPECIALIZED_WALL_TRIPS, with status 1.
        replies.put("SDGetCannedMessages", "200 {\"ResponseType\":\"SDGetSpecializedWallTripsResponse\"}");
        // An unrecognised ResponseType gives status 2 with Unknown Response Received, and a body
        // with no ResponseType gives status 2 with Unknown Reason.
        replies.put("SDGetMessageHistory", "200 {\"ResponseType\":\"SDNoSuchResponse\"}");
        replies.put("SDFetchGeneralSettings", "200 {\"Settings\":[]}");
        // A recognised type that isn't handled gives status 0 and no text.
        replies.put("SDGetManifestDetail", "200 {\"ResponseType\":\"SDGetManifestDetailResponse\"}");
        // HTTP errors give status 0 and the text Error, the code, then the responseMessage, or the
        // raw body when it isn't JSON.
        replies.put("SDGetTripDetail", "500 {\"responseMessage\":\"Database down\"}");
        replies.put("SDLogoff", "502 <html>Bad gateway</html>");
        replies.put("Zones", "200 [\"Z1\"]");
        post(APIs.GET_CANNED_MESSAGES, "known");
        post(APIs.GET_MESSAGE_HISTORY, "unknown");
        post(APIs.GET_FETCH_GENERAL_SETTINGS, "typeless");
        post(APIs.GET_MANIFEST_TRIP_DETAIL, "unhandled");
        post(APIs.GET_TRIP_DETAIL, "httpError");
        post(APIs.POST_LOG_OFF, "htmlError");
        new HttpVolleyRequests(activity, (c, json, status, t) -> received.put(t, status + json.optString("Array")))
                .postHttpForJsonArray(base + "/Common/Zones", APIs.GET_LIVE_MISC_INFO, Map.of("zone", "Z 1"), false, 0, "array");
        // A socket bound to a free port and closed at once leaves a port with no listener. The
        // login post that follows therefore cannot connect and gets status 0 with the connection
        // message.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            AVL_Service.SDHS_API_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/api";
        }
        post(APIs.POST_LOGIN, "noConnection");
        // Eight posts in all. Since await gives up quietly, a missing reply shows up as a null in
        // the comparisons below.
        await(() -> received.size() == 8);

        assertEquals(APIs.GET_SPECIALIZED_WALL_TRIPS + "/1/", received.get("known"));
        assertEquals(APIs.GET_MESSAGE_HISTORY + "/2/Unknown Response Received", received.get("unknown"));
        assertEquals(APIs.GET_FETCH_GENERAL_SETTINGS + "/2/Unknown Reason", received.get("typeless"));
        assertEquals(APIs.GET_MANIFEST_TRIP_DETAIL + "/0/", received.get("unhandled"));
        assertEquals(APIs.GET_TRIP_DETAIL + "/0/Error 500\nDatabase down", received.get("httpError"));
        assertEquals(APIs.POST_LOGIN + "/0/Connection Could not be Established!!!", received.get("noConnection"));
        assertEquals(APIs.POST_LOG_OFF + "/0/Error 502\n<html>Bad gateway</html>", received.get("htmlError"));
        // The array reply arrives under the Array key with status 2. The map is sent form-encoded,
        // so the space in Z 1 becomes +.
        assertEquals("2[\"Z1\"]", received.get("array"));
        assertEquals("zone=Z+1", bodies.get("/api/Common/Zones"));
    }
}
