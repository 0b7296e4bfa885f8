/*
 * The Android Application object that holds process-wide state for the dispatch app: shared
 * preference files, Intents and ServiceConnections for the AVL, taxi-ride, back-seat and PortSIP
 * services, and a one-slot table of SIP call lines. onCreate opens the preferences and builds the
 * three non-SIP connections, while initialize_PortSIP must run before any SIP event or line
 * lookup, because it creates the SDK, registers this object as its event listener, binds the SIP
 * service and fills the line slots. SDK callbacks then move a Line through its life: an incoming
 * invite claims an idle line, answering or the invite callbacks update it, and failure or close
 * resets it and finishes the call screen. A network-change listener schedules a delayed SIP
 * re-registration.
 */
package ralleren.ncs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.portsip.OnPortSIPEvent;
import com.portsip.PortSipSdk;

import ralleren.ncs.classes.Network;
import ralleren.ncs.classes.SquareSdk;
import ralleren.ncs.itc.backseat.BackSeatService;
import ralleren.ncs.sip.Line;
import ralleren.ncs.sip.PortSip;
import ralleren.ncs.sip.PortSipService;
import ralleren.ncs.sip.Session;
import ralleren.ncs.sip.SipCallbacks;
import ralleren.ncs.taxiride.TaxiRideService;
import ralleren.ncs.voip.ScreenAV;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class CabDispatch extends Application implements OnPortSIPEvent {
    /**
     * Built in onCreate, except portSipServiceIntent, which initialize_PortSIP builds; the stop
     * methods null-check the intents that may not exist yet.
     */
    public static Intent AvlServiceIntent;
    public static Intent portSipServiceIntent;
    public static Intent TaxiRideServiceIntent;
    public static Intent BackSeatServiceIntent;
    /**
     * Assigned in onCreate; when it connects, it stores the binder in serviceHandle and hands that
     * binder to every registered listener.
     */
    public static ServiceConnection avl_service_connection;
    ServiceConnection backseat_service_connection;
    /**
     * Set to 1 by onInviteConnected and back to 0 by onInviteClosed.
     */
    public int callConnected;
    /**
     * Holds the session id of the line most recently passed to answerSessionCall, including -1
     * when that line had no session.
     */
    public long currentCallSessionID;
    /**
     * Assigned from outside this class; it receives true when a call connects and false when one
     * closes.
     */
    public SipCallbacks sipCallbacks;
    ServiceConnection taxiride_service_connection;
    /**
     * The pending re-registration task; each network change cancels it and replaces it.
     */
    TimerTask timerTask;
    /**
     * Login flag read from the AVL binder at the moment that service connects.
     */
    boolean statusCode;
    Network netmanager;
    public static PortSipSdk portSipSdk;
    private static Context context;
    /**
     * Exactly one call slot exists. SIP_findIdleLine, findLineBySessionId and findSessionByIndex
     * are bounded by the array length. The slots stay null until initialize_PortSIP fills them.
     */
    private static final Line[] _CallSessions = new Line[1];
    /**
     * WeakHashMap keyed by asset name, so an entry can be dropped once nothing else holds its name
     * string, after which getFont loads the asset again.
     */
    private static final Map<String, Typeface> fonts = new WeakHashMap<String, Typeface>(5);
    /**
     * Both files are opened in onCreate and are null before it runs.
     */
    public static SharedPreferences softmeterPref, dialogPref;

    /**
     * Created in onCreate and notified in insertion order when the AVL service connects;
     * addNetworkServiceStatusListener keeps it free of duplicates.
     */
    private ArrayList<IAVLServiceStatusListener> listeners;
    /**
     * Takes whatever slot 0 holds when the application object is built, which is null before
     * initialize_PortSIP fills the slots; setCurrentLine or an answered call replaces it.
     */
    private Line _CurrentlyLine = _CallSessions[0];

    /**
     * Defaults to "-1" and is replaced in onCreate by the value saved under "AFFID" in dialogPref.
     */
    public static String AFFID = "-1";
    public static SquareSdk squareSdk = null;
    public static String PACKAGE_NAME;
    /**
     * Set by onInviteIncoming to the line it picked, or to null when no line was idle.
     */
    public Line incomingSession = null;
    /**
     * One timer thread runs all delayed re-registration tasks in order.
     */
    Timer sipReconnectTimer = new Timer();

    public IAVL_Service serviceHandle = null;
    public TaxiRideService.TaxiRideBinder taxiRideHandle = null;
    public BackSeatService.BackSeatBinder backSeatBinder = null;
    /**
     * Updated by onReceivedSignaling from the most recent signaling message.
     */
    public boolean autoAnswer = false;

    public static Context getContext() {
        return context;
    }

    /**
     * Returns the first line that is neither in a session nor marked as receiving a call, or null
     * when every slot is busy. With the single slot, a second invite that arrives while the first
     * is ringing or active gets null here, and the callers reject it.
     */
    static Line SIP_findIdleLine() {
        for (int i = 0; i < _CallSessions.length; i++) {
            if (_CallSessions[i].getSessionState() == false
                    && _CallSessions[i].getRecvCallState() == false) {
                return _CallSessions[i];
            }
        }
        return null;
    }

    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        // The result is negative when date2 is earlier than date1. TimeUnit.convert truncates, so
        // 90,000 ms converted to MINUTES gives 1.
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    /**
     * Set to true by onInviteFailure; nothing in this class sets it back to false.
     */
    public boolean isCallFailed = false;

    /**
     * Synchronized so that two threads asking for the same uncached name do not both load it. A
     * first call with a given name reads the font from the assets folder, and later calls return
     * the cached Typeface.
     */
    public static synchronized Typeface getFont(Context c, String name) {
        Typeface tf = fonts.get(name);
        if (tf == null) {
            tf = Typeface.createFromAsset(c.getAssets(), name);
            fonts.put(name, tf);
        }
        return tf;
    }

    /**
     * Reads the ALLOW_MOCK_LOCATION secure setting; any value other than "0" counts as enabled.
     */
    public static boolean isMockSettingsON(Context mContext) {
        boolean isMockLocation = false;
        String mock_setting = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION);
        if (!mock_setting.equals("0")) {
            isMockLocation = true;
        }
        return isMockLocation;
    }

    @Override
    public void onCreate() {
        // The static context is captured here, so getContext returns null until onCreate has run.
        super.onCreate();
        MultiDex.install(this);
        Log.w(this.getClass().getSimpleName(), "onCreate() called.");

        PACKAGE_NAME = getApplicationContext().getPackageName();
        CabDispatch.context = getApplicationContext();

        // The list must exist before the AVL connection can fire, since its onServiceConnected
        // iterates it.
        listeners = new ArrayList<IAVLServiceStatusListener>();

        softmeterPref = getSharedPreferences("SoftMeterPrefsFile", MODE_PRIVATE);
        dialogPref = getSharedPreferences("DialogPrefsFile", MODE_PRIVATE);

        // Restores the saved id, keeping "-1" when nothing has been saved.
        AFFID = dialogPref.getString("AFFID", "-1");

        AvlServiceIntent = new Intent(this, AVL_Service.class);
        TaxiRideServiceIntent = new Intent(this, TaxiRideService.class);
        BackSeatServiceIntent = new Intent(this, BackSeatService.class);


        // These connections are only created here; binding happens later, in startBackSeatService,
        // startTaxiRideService or wherever the AVL intent is bound.
        avl_service_connection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                TaxiPlexer.WriteinLogFile("Services","" + AVL_Service.get_HHMMSSsss() + " -- DISCONNECTED -- AVL_SERVICE");
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    serviceHandle = (IAVL_Service) service;
                    // Cached once at connect time; this class does not refresh it later.
                    statusCode = serviceHandle.loggedIn();
                    TaxiPlexer.WriteinLogFile("Services","" + AVL_Service.get_HHMMSSsss() + " -- CONNECTED -- AVL_SERVICE");
                    // Listeners added after the connection fires are not called back here and must
                    // read getServiceHandle instead.
                    for (int i = 0; i < listeners.size(); i++) {
                        IAVLServiceStatusListener listener = listeners.get(i);
                        listener.networkServiceStarted(serviceHandle);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Stores the binder in taxiRideHandle on connect; disconnect only logs and leaves the last
        // handle in place.
        taxiride_service_connection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                TaxiPlexer.WriteinLogFile("Services",""+AVL_Service.get_HHMMSSsss() + " -- DISCONNECTED -- TAXIRIDE SERVICE");
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    taxiRideHandle = (TaxiRideService.TaxiRideBinder) service;
                    TaxiPlexer.WriteinLogFile("Services","" + AVL_Service.get_HHMMSSsss() + " -- CONNECTED -- TAXIRIDE SERVICE");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Stores the binder in backSeatBinder on connect; disconnect only logs and leaves the last
        // binder in place.
        backseat_service_connection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                TaxiPlexer.WriteinLogFile("Services",""+AVL_Service.get_HHMMSSsss() + " -- DISCONNECTED -- BACKSEAT SERVICE");
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    backSeatBinder = (BackSeatService.BackSeatBinder) service;
                    TaxiPlexer.WriteinLogFile("Services","" + AVL_Service.get_HHMMSSsss() + " -- CONNECTED -- BACKSEAT SERVICE");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Returns "" for null or empty input. Each read yields a value from 0 to 255, so no sign
     * handling is needed, and single-digit values are zero-padded. For example, bytes {0x0A, 0xFF}
     * give "0a" and "ff", and the result is "0AFF".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuffer hexString = new StringBuffer();

        if (bytes == null) {
            return "";
        }

        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        while (in.available() > 0) {
            String hex = Integer.toHexString(in.read());

            if (hex.length() == 1) {
                hexString.append("0");
            }

            hexString.append(hex);
        }

        return hexString.toString().toUpperCase();
    }

    /**
     * Matches the fully qualified class name against every service the ActivityManager reports as
     * running. The system service is obtained through TaxiPlexer.taxiPlexer, not through this
     * application object.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) TaxiPlexer.taxiPlexer.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void startBackSeatService() {
        try {
            // Starting the service before binding keeps it alive after the binding is dropped, and
            // the bind is what delivers backSeatBinder.
            startService(BackSeatServiceIntent);
            bindService(BackSeatServiceIntent, backseat_service_connection, BIND_ALLOW_OOM_MANAGEMENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stops the service; it does not unbind, and backSeatBinder keeps its last value.
     */
    public void stopBackSeatService() {
        try {
            stopService(BackSeatServiceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stays null until initialize_PortSIP runs; onTerminate unbinds it.
     */
    ServiceConnection sip_service_connection = null;
    /**
     * Set from the binder on connect and cleared on disconnect or when the binding dies.
     */
    private PortSipService portSrv;

    public void initialize_PortSIP() {
        try {
            // The steps run in order: create the SDK, register this object for its events, bind
            // the service, then create the lines. Any exception is printed and the steps after it
            // are skipped.
            portSipSdk = new PortSipSdk();
            portSipServiceIntent = new Intent(this,
                    PortSipService.class);
            sip_service_connection = new ServiceConnection() {
                public void onServiceDisconnected(ComponentName name) {
                    portSrv = null;
                }

                public void onServiceConnected(ComponentName name, IBinder service) {
                    PortSipService.MyBinder binder = (PortSipService.MyBinder) service;
                    portSrv = binder.getService();
                }

                public void onBindingDied(ComponentName name) {
                    portSrv = null;
                }
            };

            // Debounces network changes. Each change cancels the pending task, purges it from the
            // timer queue and schedules a new one 3000 ms later, so a burst of changes leads to a
            // single attempt 3 s after the last change.
            netmanager = new Network(this, new Network.NetWorkChangeListener() {
                @Override
                public void handleNetworkChangeEvent(final boolean wifiConnect, final boolean mobileConnect) {
                    try {
                        if (timerTask != null) {
                            timerTask.cancel();
                            sipReconnectTimer.purge();
                        }
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // Re-registers only when the SIP wrapper exists, is not
                                // registered, at least one network was reported up, and the AVL
                                // side is logged in.
                                if (PortSip.portSipInstance != null && !PortSip.portSipInstance.isSipRegistered &&
                                        (wifiConnect || mobileConnect)) {

                                    if (AVL_Service.isloggedIn) {
                                        PortSip.portSipInstance.registerAbToSipExtension();
                                    }
                                }
                            }
                        };
                        sipReconnectTimer.schedule(timerTask, 3000);
                    } catch (Exception currentCallException) {
                        TaxiPlexer.WriteinLogFile("Exception", "Call Disconnected \n" + AVL_Service.get_HHMMSSsss());
                    }
                }
            });
            // Registered before the bind, so that SDK events are routed to the callbacks in this
            // class.
            portSipSdk.setOnPortSIPEvent(CabDispatch.this);
            bindService(portSipServiceIntent, sip_service_connection,
                    Context.BIND_AUTO_CREATE);

            // Each slot gets a new Line numbered by its index; calling this again replaces the
            // Line objects and drops their state.
            for (int i = 0; i < _CallSessions.length; i++) {
                _CallSessions[i] = new Line(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales by 10^places, rounds half up with Math.round and scales back. For example,
     * round(3.14159, 2) gives 314.159, then 314, then 3.14. A negative places value throws.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    public IAVL_Service getServiceHandle() {
        return serviceHandle;
    }

    public TaxiRideService.TaxiRideBinder getTaxiRideService() {
        return taxiRideHandle;
    }

    public BackSeatService.BackSeatBinder getBackSeatService() {
        return backSeatBinder;
    }

    public void stopAllServices() {
        // Stops SIP first and then AVL; stopSipService skips the SIP intent when
        // initialize_PortSIP has not created it.
        stopSipService();
        stopService(AvlServiceIntent);
    }

    public void stopAvlService() {
        // Also stops the SIP service whenever its intent exists.
        stopService(AvlServiceIntent);
        if (CabDispatch.portSipServiceIntent != null)
            stopService(CabDispatch.portSipServiceIntent);
    }

    public void stopSipService() {
        if (CabDispatch.portSipServiceIntent != null)
            stopService(CabDispatch.portSipServiceIntent);
    }

    public void stopTaxiRideService() {
        if (CabDispatch.TaxiRideServiceIntent != null)
            stopService(CabDispatch.TaxiRideServiceIntent);
    }

    public void startTaxiRideService() {
        // Binds with BIND_AUTO_CREATE, so binding creates the service if it is not running;
        // taxiRideHandle is filled when the connection fires.
        bindService(TaxiRideServiceIntent, taxiride_service_connection, Context.BIND_AUTO_CREATE);
    }

    public void addNetworkServiceStatusListener(final IAVLServiceStatusListener listener) {
        // contains uses equals, so a listener that is already registered is ignored and the count
        // stays the same.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            Log.w(this.getClass().getSimpleName(), "Added new INetworkServiceStatusListener.  Count: " + listeners.size());
        }
    }

    public void removeNetworkServiceStatusListener(final IAVLServiceStatusListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
            Log.w(this.getClass().getSimpleName(), "Removed INetworkServiceStatusListener.  Count: " + listeners.size());
        }
    }

    public Line[] getLines() {
        // Returns the shared static array itself, so any changes a caller makes are seen by every
        // lookup here.
        return _CallSessions;
    }

    public Line findSessionByIndex(int line) {
        // An out-of-range index returns null rather than throwing.
        if (line >= 0 && line < _CallSessions.length)
            return _CallSessions[line];

        return null;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Needs initialize_PortSIP to have run, since the connection is null before that.
        unbindService(sip_service_connection);
        sip_service_connection = null;
    }

    public void setCurrentLine(Line session) {
        // A null argument falls back to slot 0.
        if (session == null) {
            _CurrentlyLine = _CallSessions[0];
        } else {
            _CurrentlyLine = session;
        }
    }

    public Session getCurrentSession() {
        return _CurrentlyLine;
    }

    public String getLocalIP(boolean gprs) {
        return netmanager.getLocalIP(gprs);
    }

    public PortSipSdk getPortSIPSDK() {
        return portSipSdk;
    }

    /**
     * _SIPLoggedin is set only through setLoginState. _SIPOnline is raised by a successful
     * registration or an incoming invite, and cleared by a failed registration or a logout.
     */
    private boolean _SIPLoggedin = false;
    private boolean _SIPOnline = false;

    public boolean isSipOnline() {
        return _SIPOnline;
    }

    public void setLoginState(boolean state) {
        _SIPLoggedin = state;
        // Logging out also forces the online flag to false; logging in does not set it, and it
        // waits for a registration event.
        if (!_SIPLoggedin)
            _SIPOnline = false;
    }

    public Line findLineBySessionId(long sessionId) {
        // A linear search over the slots. Callbacks that find no line for their session id return
        // without changing any state.
        for (int index = 0; index < _CallSessions.length; index++) {
            if (_CallSessions[index].getSessionId() == sessionId) {
                return _CallSessions[index];
            }
        }

        return null;
    }

    @Override
    public void onRegisterSuccess(String caller, int statusCode, String sipMessage) {
        // The online flag is updated before forwarding, so the PTT button redraw that follows sees
        // the new state.
        _SIPOnline = true;
        PortSip.portSipInstance.onRegisterSuccess(caller, statusCode);
        TaxiPlexer.taxiPlexer.pttButtonCustomView();
    }

    @Override
    public void onRegisterFailure(String caller, int statusCode, String sipMessage) {
        _SIPOnline = false;
        PortSip.portSipInstance.onRegisterFailure(caller, statusCode);
        TaxiPlexer.taxiPlexer.pttButtonCustomView();
    }

    @Override
    public void onInviteIncoming(long sessionId, String callerDisplayName, String caller,
                                 String calleeDisplayName, String callee, String audioCodecs,
                                 String videoCodecs, boolean existsAudio, boolean existsVideo,
                                 String sipMessage) {
        // An incoming invite is taken to mean that the client is online.
        _SIPOnline = true;
        try {
            TaxiPlexer.WriteinLogFile("SIP-CALL", "Call Incoming \n" + AVL_Service.get_HHMMSSsss());
            Line tempSession = SIP_findIdleLine();
            // Expects a "scheme:user@host" form. For example, "sip:101@host" splits to "sip:101"
            // and then to "101". Any exception thrown during parsing is swallowed by the catch.
            String dispatcher = caller.split("@")[0].split(":")[1];

            // The dispatcher extension is labelled "Dispatcher". Otherwise the display name
            // replaces the extension only when it is longer than 3 characters.
            if (dispatcher.equalsIgnoreCase(AVL_Service.SDAsteriskDispatcherExt))
                dispatcher = "Dispatcher";
            else {
                if (callerDisplayName.length() > 3)
                    dispatcher = callerDisplayName;
            }
            // Assigned before the null check, so incomingSession becomes null when no line is
            // idle.
            incomingSession = tempSession;
            if (tempSession == null) {
                // 486 is the SIP Busy Here response.
                portSipSdk.rejectCall(sessionId, 486);
                return;
            }
            tempSession.setSessionId(sessionId);
            // This flag makes SIP_findIdleLine treat the line as busy while it rings, before the
            // call is answered.
            tempSession.setRecvCallState(true);
            tempSession.setVideoState(existsVideo);
            tempSession.setDescriptionString("Call incoming: " + callerDisplayName + "<" + caller + ">");
            setCurrentLine(tempSession);
            // Hands the call to the PortSip wrapper with the label built above, for display.
            PortSip.portSipInstance.startAV(PortSip.INCOMING_CALL, dispatcher);
        } catch (Exception exception) {
        }
    }

    /**
     * Returns the SDK result. It stays -1 when the line has no session (id -1) or an exception is
     * thrown. On 0, the line is marked in session, made current, and its video flag is set from
     * videoCall; on any other value the line is reset, which frees the slot.
     */
    public int answerSessionCall(Line sessionLine, boolean videoCall) {
        int nRet = -1;
        try {
            currentCallSessionID = sessionLine.getSessionId();
            if (currentCallSessionID != -1)
                nRet = portSipSdk.answerCall(sessionLine.getSessionId(), videoCall);
            if (nRet == 0) {
                sessionLine.setSessionState(true);
                setCurrentLine(sessionLine);
                if (videoCall) {
                    sessionLine.setVideoState(true);
                } else {
                    sessionLine.setVideoState(false);
                }
            } else {
                sessionLine.reset();
            }
        } catch (Exception exception) {
            TaxiPlexer.WriteinLogFile("SIP-CALL", "Exception in answerSessionCall()\n" + AVL_Service.get_HHMMSSsss()
                    + "\n" + exception.getMessage());
        }
        return nRet;
    }

    @Override
    public void onInviteTrying(long sessionId) {
        // Only the description of a known line changes here.
        Line tempSession = findLineBySessionId(sessionId);
        if (tempSession == null) {
            return;
        }

        tempSession.setDescriptionString("Call is trying...");
    }

    @Override
    public void onInviteSessionProgress(long sessionId, String audioCodecs, String videoCodecs,
                                        boolean existsEarlyMedia, boolean existsAudio,
                                        boolean existsVideo, String sipMessage) {
        try {
            Line tempSession = findLineBySessionId(sessionId);
            if (tempSession == null) {
                return;
            }

            // Marking the session active during progress keeps the line busy for SIP_findIdleLine.
            tempSession.setSessionState(true);
            tempSession.setDescriptionString("Call session progress.");
            tempSession.setEarlyMedia(existsEarlyMedia);
        } catch (Exception exception) {
        }
    }

    @Override
    public void onInviteRinging(long sessionId, String statusText,
                                int statusCode, String sipMessage) {
        try {
            Line tempSession = findLineBySessionId(sessionId);
            if (tempSession == null) {
                return;
            }
            tempSession.hasEarlyMedia();
            // Ringing changes nothing but the line's description.
            tempSession.setDescriptionString("Ringing...");
        } catch (Exception exception) {
        }
    }

    @Override
    public void onInviteAnswered(long sessionId, String callerDisplayName,
                                 String caller, String calleeDisplayName,
                                 String callee, String audioCodecs,
                                 String videoCodecs, boolean existsAudio,
                                 boolean existsVideo, String sipMessage) {
        try {
            Line tempSession = findLineBySessionId(sessionId);
            if (tempSession == null) {
                return;
            }
            // When the answer carries video, sendVideo is called with false for this session, and
            // the line's video flag is then set to match.
            if (existsVideo)
                portSipSdk.sendVideo(tempSession.getSessionId(), false);

            tempSession.setVideoState(existsVideo);

            tempSession.setSessionState(true);
            tempSession.setDescriptionString("call established");

            // Clearing the refer flag once the referred call is answered stops a later failure
            // from being treated as a failed refer.
            if (tempSession.isReferCall()) {
                tempSession.setReferCall(false, 0);
            }
        } catch (Exception exception) {
        }
    }

    @Override
    public void onInviteFailure(long sessionId,
                                String reason,
                                int code, String sipMessage) {
        try {
            // The toast and the two flags come before the line lookup, so they apply even to
            // sessions this class does not track.
            Toast.makeText(CabDispatch.context, "Call failure: " + reason, Toast.LENGTH_SHORT).show();
            Line tempSession = findLineBySessionId(sessionId);
            isCallFailed = true;
            PortSip.portSipInstance.isCalling = false;
            if (tempSession == null) {
                return;
            }

            tempSession.setDescriptionString("call failure" + reason);

            // For a failed referred call, the original call is found through the origin session id
            // stored when the REFER was accepted, taken off hold and made current again.
            if (tempSession.isReferCall()) {
                Line referSession = findLineBySessionId(tempSession.getOriginCallSessionId());
                if (referSession != null) {
                    portSipSdk.unHold(referSession.getSessionId());
                    referSession.setHoldState(false);
                    setCurrentLine(referSession);
                    tempSession.setDescriptionString("refer failure:"
                            + reason
                            + "resume orignal call");
                }
            }
            tempSession.reset();
            // Closes the call screen when one is registered; ScreenAV.context is cast to Activity.
            Activity currActivity = (Activity) ScreenAV.context;
            if (currActivity != null) {
                currActivity.finish();
            }

        } catch (Exception exception) {
        }
    }

    @Override
    public void onInviteUpdated(long sessionId,
                                String audioCodecs, String videoCodecs,
                                boolean existsAudio, boolean existsVideo, String sipMessage) {
        try {
            // Only the description of a known line changes here.
            Line tempSession = findLineBySessionId(sessionId);
            if (tempSession == null) {
                return;
            }
            tempSession.setDescriptionString("Call is updated");

        } catch (Exception exception) {
        }
    }

    @Override
    public void onInviteConnected(long sessionId) {
        try {
            Line tempSession = findLineBySessionId(sessionId);
            if (tempSession == null) {
                return;
            }
            // Any exception thrown here skips the remaining steps, including setting
            // callConnected.
            tempSession.setDescriptionString("Call is connected");
            Toast.makeText(CabDispatch.context, "Call Connected", Toast.LENGTH_SHORT).show();
            sipCallbacks.onInviteConnected(true);
            TaxiPlexer.WriteinLogFile("SIP-CALL", "Call Connected \n" + AVL_Service.get_HHMMSSsss());
            callConnected = 1;
        } catch (Exception exception) {
        }
    }

    @Override
    public void onInviteClosed(long sessionId) {
        try {
            Line tempSession = findLineBySessionId(sessionId);
            // The connected flag, the calling flag, the log entry and the callback all happen
            // before the lookup, so they apply even when the session is unknown.
            callConnected = 0;
            PortSip.portSipInstance.isCalling = false;
            TaxiPlexer.WriteinLogFile("SIP-CALL", "Call Disconnected \n" + AVL_Service.get_HHMMSSsss());
            sipCallbacks.onInviteConnected(false);
            if (tempSession == null) {
                return;
            }
            // Resetting frees the slot for SIP_findIdleLine before the call screen is finished.
            tempSession.reset();
            Activity currActivity = (Activity) ScreenAV.context;
            currActivity.finish();
            Toast.makeText(CabDispatch.context, "Call Ended", Toast.LENGTH_SHORT).show();
            tempSession.setDescriptionString(": Call closed.");
        } catch (Exception exception) {
        }
    }


    @Override
    public void onDialogStateUpdated(String BLFMonitoredUri,
                                     String BLFDialogState,
                                     String BLFDialogId,
                                     String BLFDialogDirection) {
        String mem = "The user " + BLFMonitoredUri;
        mem += " dialog state is updated: ";
        mem += BLFDialogState;
        mem += ", dialog id: ";
        mem += BLFDialogId;
        mem += ", direction: ";

    }

    @Override
    public void onReceivedRefer(long sessionId, final long referId,
                                String to, String from,
                                final String referSipMessage) {
        try {
            // A REFER is rejected when its session is unknown or no idle line exists. With the
            // single slot, a REFER on the line that holds the only call finds no idle line
            // whenever that line is marked in session or receiving.
            final Line tempSession = findLineBySessionId(sessionId);
            if (tempSession == null) {
                portSipSdk.rejectRefer(referId);
                return;
            }

            final Line referSession = SIP_findIdleLine();
            if (referSession == null) {
                //There is no idle line.
                portSipSdk.rejectRefer(referId);
                return;
            }

            // Reserves the idle line before the dialog opens, so an invite arriving while the user
            // decides cannot claim it.
            referSession.setSessionState(true);

            DialogInterface.OnClickListener listener;
            listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The current call is held before the REFER is accepted. A result of 0
                            // or less undoes this by resetting the reserved line and taking the
                            // original call off hold.
                            portSipSdk.hold(tempSession.getSessionId());
                            tempSession.setHoldState(true);
                            tempSession.setDescriptionString("Place currently call on hold on line: ");

                            long ret = portSipSdk.acceptRefer(referId, referSipMessage);
                            if (ret <= 0) {
                                referSession.setDescriptionString("Failed to accept REFER on line");
                                referSession.reset();

                                portSipSdk.unHold(tempSession.getSessionId());
                                tempSession.setHoldState(false);
                            } else {
                                //Accept the REFER, new call is trying
                                referSession.setSessionId(ret);
                                referSession.setSessionState(true);
                                // Recording the origin session id lets onInviteFailure resume the
                                // held call if the referred call fails.
                                referSession.setReferCall(true, tempSession.getSessionId());

                                //New call is trying
                                referSession.setDescriptionString("Accepted the refer, new call is trying on line ");
                                _CurrentlyLine = referSession;

                                tempSession.setDescriptionString("Now current line is set to: " + _CurrentlyLine.getLineName());
                            }

                            break;

                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Rejecting frees the reserved line.
                            portSipSdk.rejectRefer(referId);
                            referSession.reset();
                            break;

                        case DialogInterface.BUTTON_NEUTRAL:
                            break;
                        default:
                            break;

                    }

                }
            };

            // One listener serves both buttons and tells them apart by the which argument; the
            // neutral case does nothing.
            showGlobalDialog("Received REFER", "accept", listener, "reject", listener);

        } catch (Exception exception) {
        }
    }


    /**
     * This refer and transfer progress event, like the ones after it, is accepted and ignored; no
     * line state changes.
     */
    @Override
    public void onReferAccepted(long sessionId) {}

    @Override
    public void onReferRejected(long sessionId, String reason, int code) {}

    @Override
    public void onTransferTrying(long sessionId) {}

    @Override
    public void onTransferRinging(long sessionId) {}

    @Override
    public void onACTVTransferSuccess(long sessionId) {}

    @Override
    public void onACTVTransferFailure(long sessionId, String reason, int code) {}

    /**
     * Every received signaling message overwrites the flag, so only the latest one counts. The
     * match is a case-sensitive substring test for "auto-answer".
     */
    @Override
    public void onReceivedSignaling(long sessionId, String signaling) {
        if (signaling.contains("auto-answer")) {
            autoAnswer = true;
        } else
            autoAnswer = false;
    }

    @Override
    public void onSendingSignaling(long sessionId, String signaling) {}

    @Override
    public void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount) {}

    @Override
    public void onWaitingFaxMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount) {}

    @Override
    public void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject) {}

    @Override
    public void onPresenceOnline(String fromDisplayName, String from, String stateText) {}

    @Override
    public void onPresenceOffline(String fromDisplayName, String from) {}

    @Override
    public void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName,
                                         String to, String mimeType, String subMimeType,
                                         byte[] messageData, int messageDataLength,
                                         String sipMessage) {
    }

    @Override
    public void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName,
                                                String from, String toDisplayName,
                                                String to, String reason, int code) {}

    @Override
    public void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName,
                                                String from, String toDisplayName, String to) {}

    @Override
    public void onSubscriptionFailure(long subscribeId, int statusCode) {}

    @Override
    public void onSubscriptionTerminated(long subscribeId) {}

    @Override
    public void onRecvNotifyOfSubscription(long subscribeId, String notifyMessage,
                                           byte[] messageData, int messageDataLength) {}

    @Override
    public void onRecvOptions(String optionsMessage) {}

    @Override
    public void onRecvInfo(String infoMessage) {}

    @Override
    public void onRecvMessage(long sessionId, String mimeType,
                              String subMimeType, byte[] messageData,
                              int messageDataLength) {}

    @Override
    public void onSendMessageSuccess(long sessionId, long messageId) {}

    @Override
    public void onSendMessageFailure(long sessionId, long messageId, String reason, int code) {}

    //callbacks for received and sent rtp packets
    @Override
    public void onReceivedRTPPacket(long sessionId, boolean isAudio, byte[] RTPPacket, int packetSize) {}

    @Override
    public void onSendingRTPPacket(long sessionId, boolean isAudio, byte[] RTPPacket, int packetSize) {}

    @Override
    public void onRemoteHold(long sessionId) {}

    @Override
    public void onRemoteUnHold(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo) {}

    @Override
    public void onInviteBeginingForward(String forwardTo) {}

    @Override
    public void onRecvDtmfTone(long sessionId, int tone) {
    }

    @Override
    public void onPlayAudioFileFinished(long sessionId, String fileName) {
    }

    @Override
    public void onPlayVideoFileFinished(long sessionId) {
    }

    @Override
    public void onAudioRawCallback(long sessionId, int audioCallbackMode, byte[]
            data, int dataLength, int samplingFreqHz) {
    }

    @Override
    public void onVideoRawCallback(long sessionId, int videoCallbackMode,
                                   int width, int height, byte[] data, int dataLength) {
    }

    /**
     * Built on the application context and shown as a TYPE_SYSTEM_ALERT window, so it can appear
     * without an Activity. The message text is the only content. Each button is added only when
     * its listener is non-null, and a touch outside the dialog does not dismiss it.
     */
    void showGlobalDialog(String message, String strPositive, DialogInterface.OnClickListener positiveListener,
                          String strNegative, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CabDispatch.this);
        builder.setMessage(message);

        if (positiveListener != null)
            builder.setPositiveButton(strPositive, positiveListener);

        if (negativeListener != null)
            builder.setNegativeButton(strNegative, negativeListener);

        AlertDialog alert = builder.create();
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Installs MultiDex when the base context is attached, which happens before onCreate runs.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
