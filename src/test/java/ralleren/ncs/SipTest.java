/*
 * Drives TaxiPlexer's dispatcher and call features in two modes. In one, a PortSipSdk subclass is
 * used and the tests invoke its SDK callbacks on CabDispatch directly. In the other there is no
 * SDK, and the SipManager path is driven by SipAudioCall and broadcasts. Each call opens the call
 * screen by way of StartAVActivityService, which callScreen runs by hand before building ScreenAV,
 * so checks read the name, state and buttons a driver would see. A local server gives the wall one
 * trip to long-press. The app keeps settings, the SDK and the PortSip instance in statics, so
 * tearDown resets each one.
 */
package ralleren.ncs;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.USE_SIP;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipRegistrationListener;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.portsip.PortSipSdk;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ralleren.ncs.sip.Line;
import ralleren.ncs.sip.PortSip;
import ralleren.ncs.sip.PortSipService;
import ralleren.ncs.voip.ScreenAV;
import ralleren.ncs.voip.StartAVActivityService;
import ralleren.regencycab.R;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SipTest {
    /**
     * The extension's SIP address; registration listeners are keyed by it, and incoming invites
     * are addressed to it.
     */
    static final String URI = "sip:0507@sip.test";

    /** The SDK stand-in, noting the rejections it is asked for. */
    static class Sdk extends PortSipSdk {
        /**
         * Entries read call, session id and code, or refer and refer id. The overrides only record
         * and return 0, without calling the base class.
         */
        final List<String> rejected = new ArrayList<String>();
        boolean refuse;

        @Override
        public long call(String callee, boolean sendSdp, boolean videoCall) {
            // While refuse is set, a call attempt gets ECoreNotInitialized instead of reaching the
            // base SDK.
            return refuse ? ECoreNotInitialized : super.call(callee, sendSdp, videoCall);
        }

        @Override
        public int rejectCall(long sessionId, int code) {
            rejected.add("call " + sessionId + " " + code);
            return 0;
        }

        @Override
        public int rejectRefer(long referId) {
            rejected.add("refer " + referId);
            return 0;
        }
    }

    Thread.UncaughtExceptionHandler handler;
    String apiUrl;
    HttpServer server;
    CabDispatch app;
    Sdk sdk;
    TaxiPlexer activity;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        apiUrl = AVL_Service.SDHS_API_URL;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request, whatever its path, gets the same one-trip wall list with a customer
            // name and phone number, which the wall long-press test calls.
            byte[] bytes = ("{\"ResponseType\":\"SDGetSpecializedWallTripsResponse\",\"Trips\":[{\"tripNumber\":"
                    + "\"1001\",\"CustomerName\":\"Ann Lee\",\"PhoneNumber\":\"5551234\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        app = (CabDispatch) RuntimeEnvironment.getApplication();
        // Enables the extension with server sip.test and dispatcher extension 100. With TSPID 5
        // and DriverID 7, these patterns give user 0507 and password x705 in the registration
        // test.
        app.getSharedPreferences("AVLPrefsFile", 0).edit()
                .putString("SDHS_API_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/api")
                .putBoolean("SDEnableAsteriskExtension", true).putString("SIPExtPattern", "22")
                .putString("SIPPwdPattern", "x432").putString("TSPID", "5").putString("DriverID", "7")
                .putString("SDAsteriskServer", "sip.test").putString("SDAsteriskDispatcherExt", "100").commit();
        shadowOf(app).grantPermissions(USE_SIP, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, CALL_PHONE);
    }

    @After
    public void tearDown() {
        server.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        AVL_Service.SDHS_API_URL = apiUrl;
        AVL_Service.SDEnableAsteriskExtension = false;
        AVL_Service.SIPExtPattern = AVL_Service.SIPPwdPattern = "";
        AVL_Service.SDAsteriskServer = AVL_Service.SDAsteriskDispatcherExt = "";
        AVL_Service.TSPID = "0";
        AVL_Service.isloggedIn = false;
        PortSip.portSipInstance = null;
        CabDispatch.portSipSdk = null;
        CabDispatch.portSipServiceIntent = null;
        ScreenAV.context = null;
    }

    /** Starts the app; with the SDK, joined the way TaxiPlexer joins it when IS_SIP_SUPPORTED is on. */
    PortSip launch(boolean withSdk) {
        if (withSdk) {
            AndroidHost.bindable(app, PortSipService.class);
            app.initialize_PortSIP();
            sdk = new Sdk();
            sdk.setOnPortSIPEvent(app);
            CabDispatch.portSipSdk = sdk;
        }
        activity = AndroidHost.launch();
        return PortSip.portSipInstance;
    }

    void pressPtt() {
        activity.findViewById(R.id.pttButton).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first, so label changes posted to the main thread apply before the text is read.
     */
    String ptt() {
        idle();
        return ((Button) activity.findViewById(R.id.pttButton)).getText().toString();
    }

    /** Runs the StartAVActivityService that PortSip.startAV asked for, and opens the ScreenAV it starts. */
    ScreenAV callScreen() {
        idle();
        Robolectric.buildService(StartAVActivityService.class,
                next(shadowOf(app)::getNextStartedService, StartAVActivityService.class)).create().startCommand(0, 1);
        return Robolectric.buildActivity(ScreenAV.class, next(shadowOf(app)::getNextStartedActivity, ScreenAV.class))
                .setup().get();
    }

    /**
     * Takes intents off the shadow's started queue until one targets the component. The ones
     * skipped are consumed, and an emptied queue fails with AssertionError.
     */
    static Intent next(Supplier<Intent> started, Class<?> component) {
        for (Intent intent = started.get(); intent != null; intent = started.get()) {
            if (component.getName().equals(intent.getComponent().getClassName()))
                return intent;
        }
        throw new AssertionError(component.getSimpleName() + " was not started");
    }

    static void click(ScreenAV screen, int id) {
        screen.findViewById(id).performClick();
    }

    static String text(ScreenAV screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void registrationsShowOnThePttButton() {
        PortSip portSip = launch(true);
        assertTrue(sdk.registered);
        assertEquals("0507", sdk.userName);
        assertEquals("x705", sdk.password);
        // The SipManager listener and the SDK callbacks both drive the label: PTT when registered
        // and PTT (offline) after a failure, whichever reported last.
        SipRegistrationListener registration = portSip.sipManager.registrationListeners.get(URI);
        registration.onRegistrationDone(URI, 3600);
        assertEquals("PTT", ptt());
        registration.onRegistrationFailed(URI, -1, "timeout");
        assertEquals("PTT (offline)", ptt());
        app.onRegisterSuccess("0507", 200, "");
        assertEquals("PTT", ptt());
        app.onRegisterFailure("0507", 408, "");
        assertEquals("PTT (offline)", ptt());

        // A third pattern digit other than 1 takes the vehicle instead of the driver.
        activity.pref.edit().putString("VehicleID", "42").commit();
        // With VehicleID 42 and pattern 222, registering again changes the user from 0507 to 0542.
        AVL_Service.SIPExtPattern = "222";
        portSip.registerAbToSipExtension();
        assertEquals("0542", sdk.userName);
    }

    /**
     * A free line has session id -1 and no active session, and PortSip is not marked as calling.
     */
    static void assertFreed(Line line) {
        assertEquals(-1, line.getSessionId());
        assertFalse(line.getSessionState());
        assertFalse(PortSip.portSipInstance.isCalling);
    }

    @Test
    public void pttWithSdkCallsTheDispatcherAndTheLineFollowsTheCall() {
        launch(true);
        Line line = app.findSessionByIndex(0);
        pressPtt();
        assertTrue(line.getSessionState());
        assertTrue(line.getSessionId() > 0);
        ScreenAV screen = callScreen();
        assertEquals("Dispatcher", text(screen, R.id.tv_call_name));
        app.onInviteConnected(line.getSessionId());
        assertEquals("Connected", text(screen, R.id.tv_call_state));
        // A second press while connected hangs up.
        pressPtt();
        assertFreed(line);

        pressPtt();
        screen = callScreen();
        // A remote close frees the line and finishes the call screen too.
        app.onInviteClosed(line.getSessionId());
        assertFreed(line);
        assertTrue(screen.isFinishing());

        pressPtt();
        screen = callScreen();
        // An invite failure toasts its reason, frees the line and finishes the screen.
        app.onInviteFailure(line.getSessionId(), "Busy Here", 486, "");
        idle();
        assertEquals("Call failure: Busy Here", ShadowToast.getTextOfLatestToast());
        assertFreed(line);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCallTheSdkRefusesLeavesTheNextCallFree() {
        PortSip portSip = launch(true);
        Line line = app.findSessionByIndex(0);
        // A refused PTT call toasts Call failure and must leave the line free, so the customer
        // call that follows goes through. Asking for a customer call again on the busy line ends
        // that call.
        sdk.refuse = true;
        pressPtt();
        assertEquals("Call failure", ShadowToast.getTextOfLatestToast());
        sdk.refuse = false;
        portSip.driverToCustomerCall("5551234");
        assertTrue(line.getSessionState());
        portSip.driverToCustomerCall("5551234");
        assertFreed(line);

        // The reverse case: a refused customer call must not block the next PTT call.
        sdk.refuse = true;
        portSip.driverToCustomerCall("5551234");
        sdk.refuse = false;
        pressPtt();
        assertTrue(line.getSessionState());
    }

    @Test
    public void incomingSdkCallIsAnsweredAndABusyLineRejectsInvitesAndRefers() {
        launch(true);
        app.onInviteIncoming(900, "Jane Doe", "sip:301@sip.test", "", URI, "", "", true, false, "");
        Line line = app.findSessionByIndex(0);
        assertTrue(line.getRecvCallState());
        ScreenAV screen = callScreen();
        assertEquals("Jane Doe", text(screen, R.id.tv_call_name));
        assertEquals("Incoming call", text(screen, R.id.tv_call_state));

        // Answering takes the line and hides the answer button.
        click(screen, R.id.btn_answer);
        assertTrue(line.getSessionState());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_answer).getVisibility());

        // With the line busy, a second invite is rejected with 486. Refers are rejected both for
        // the active session 900 and for an unknown one. No dialog opens, and the first call keeps
        // the line.
        app.onInviteIncoming(901, "Jane Doe", "sip:301@sip.test", "", URI, "", "", true, false, "");
        app.onReceivedRefer(900, 77, "sip:200@sip.test", "sip:100@sip.test", "REFER");
        app.onReceivedRefer(905, 78, "sip:200@sip.test", "sip:100@sip.test", "REFER");
        assertEquals(Arrays.asList("call 901 486", "refer 77", "refer 78"), sdk.rejected);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(900, line.getSessionId());
        assertTrue(line.getSessionState());
        assertNull(app.incomingSession);
    }

    @Test
    public void autoAnswerAnswersAtOnceOtherwiseHangUpDeclines() {
        launch(true);
        Line line = app.findSessionByIndex(0);
        // Signaling with a Call-Info auto-answer header before the invite makes that invite
        // answered at once. The caller at extension 100, the dispatcher extension from the
        // preferences, shows as Dispatcher.
        app.onReceivedSignaling(0, "Call-Info: <sip:sip.test>;answer-after=0;auto-answer");
        app.onInviteIncoming(902, "Desk", "sip:100@sip.test", "", URI, "", "", true, false, "");
        ScreenAV screen = callScreen();
        assertEquals("Dispatcher", text(screen, R.id.tv_call_name));
        assertTrue(line.getSessionState());
        click(screen, R.id.btn_hang_up);
        assertFreed(line);
        assertTrue(screen.isFinishing());

        // Plain INVITE signaling clears the auto-answer. The next call waits unanswered and shows
        // the caller's extension 302 rather than its display name, and hanging up rejects it with
        // 603.
        app.onReceivedSignaling(0, "INVITE sip:0507@sip.test SIP/2.0");
        app.onInviteIncoming(903, "Bo", "sip:302@sip.test", "", URI, "", "", true, false, "");
        screen = callScreen();
        assertEquals("302", text(screen, R.id.tv_call_name));
        assertFalse(line.getSessionState());
        click(screen, R.id.btn_hang_up);
        assertEquals(Arrays.asList("call 903 603"), sdk.rejected);
        assertFreed(line);
    }

    @Test
    public void pttAndWallLongPressCallThroughSipManager() throws Exception {
        PortSip portSip = launch(false);
        pressPtt();
        // The SipAudioCall the PTT press created; the checks below act on it directly.
        SipAudioCall call = portSip.current_call;
        ScreenAV screen = callScreen();
        assertEquals("Dispatcher", text(screen, R.id.tv_call_name));

        // Answering shows Connected, and the mute and speaker buttons switch those modes on the
        // call.
        call.answerCall(30);
        assertEquals("Connected", text(screen, R.id.tv_call_state));
        click(screen, R.id.btn_mute);
        click(screen, R.id.btn_speaker);
        assertTrue(call.isMuted());
        assertTrue(call.speakerMode);

        // A second press ends the call, clears current_call and finishes the screen.
        pressPtt();
        assertFalse(call.isInCall());
        assertNull(portSip.current_call);
        assertTrue(screen.isFinishing());

        // The wall loads from the local server in the background, so it is polled for about five
        // seconds until a row appears. Long-pressing that row calls its customer.
        ListView wall = activity.findViewById(R.id.wallList);
        for (int i = 0; i < 100 && wall.getChildCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        wall.getChildAt(0).performLongClick();
        assertNotNull(portSip.current_call);
        assertEquals("Ann Lee", text(callScreen(), R.id.tv_call_name));
    }

    @Test
    public void incomingSipManagerCallsOpenTheCallScreenOneAfterAnother() throws Exception {
        PortSip portSip = launch(false);
        // Two calls in a row check that ending the first leaves room for the next, with each
        // broadcast opening its own screen.
        for (String caller : new String[]{"Jane Doe", "Bo Ek"}) {
            app.sendBroadcast(new Intent("android.SipDemo.INCOMING_CALL")
                    .putExtra("caller", "sip:301@sip.test").putExtra("display_name", caller));
            ScreenAV screen = callScreen();
            assertEquals(caller, text(screen, R.id.tv_call_name));
            click(screen, R.id.btn_answer);
            assertTrue(portSip.current_call.isInCall());
            assertEquals("Connected", text(screen, R.id.tv_call_state));
            portSip.current_call.endCall();
            assertNull(portSip.current_call);
            assertTrue(screen.isFinishing());
        }
    }

    /** Waits until the app's reconnect timer has run what the network changes scheduled on it. */
    void afterReconnectDelay() throws InterruptedException {
        idle();
        CountDownLatch done = new CountDownLatch(1);
        app.sipReconnectTimer.schedule(new TimerTask() {
            public void run() {
                done.countDown();
            }
        }, 3100);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /**
     * Counts the IncomingCallReceiver instances registered on the app.
     */
    long incomingCallReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof IncomingCallReceiver).count();
    }

    @Test
    public void networkChangeReRegistersOnlyAnUnregisteredExtension() throws Exception {
        PortSip portSip = launch(true);
        AVL_Service.isloggedIn = true;
        SipRegistrationListener registration = portSip.sipManager.registrationListeners.get(URI);
        registration.onRegistrationDone(URI, 3600);
        // While registered, a connectivity change leaves a single IncomingCallReceiver.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        afterReconnectDelay();
        assertEquals(1L, incomingCallReceivers());

        // After a failed registration, two changes in a row add one receiver, not two, raising the
        // count from 1 to 2.
        registration.onRegistrationFailed(URI, -1, "timeout");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        afterReconnectDelay();
        assertEquals(2L, incomingCallReceivers());
    }
}
