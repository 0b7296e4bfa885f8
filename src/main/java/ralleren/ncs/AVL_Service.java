/*
 * Keeps the dispatch settings in public static fields that the rest of the app reads directly, and
 * loadSettings copies each one out of a SharedPreferences instance. A key that is missing falls
 * back to the field's current value. Both this service's onCreate and TaxiPlexer.onCreate call
 * loadSettings on the same "AVLPrefsFile", so whichever runs later leaves the fields holding what
 * is saved at that moment. The bound binder exposes only the static login flag, and the static
 * helpers format timestamps and check runtime permissions.
 */
package ralleren.ncs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import ralleren.regencycab.BuildConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AVL service. It holds the dispatch settings, read from the "AVLPrefsFile" preferences under
 * their own names (so a run points the app at a server by setting SDHS_API_URL, InLoadAPI_URL and
 * ITCMapServiceURL there), and hands its clients a binder that implements IAVL_Service.
 */
public class AVL_Service extends Service {
    /**
     * The last preferences passed to loadSettings, kept for later reads by other code; null until
     * loadSettings has run once.
     */
    public static SharedPreferences prefs;
    /**
     * Filled by loadSettings from a saved DeviceID, else from the platform ANDROID_ID, else left
     * empty.
     */
    public static String deviceID = "";
    /**
     * Static, so every binder instance and every caller sees the same flag that loggedIn returns.
     */
    public static boolean isloggedIn = false;
    /**
     * Keyed by the listener's simple class name, so a second instance of the same class replaces
     * the first. ConcurrentHashMap allows adds and removes while another thread iterates, and it
     * rejects null keys and values.
     */
    public static Map<String, IMessageListener> msg_listeners = new ConcurrentHashMap<String, IMessageListener>();

    /**
     * Starts at the build-time value, which loadSettings passes as the default, so it holds unless
     * the preferences contain SDHS_API_URL.
     */
    public static String SDHS_API_URL = BuildConfig.SDHS_API_URL;
    /**
     * Empty until loadSettings finds a saved value; the same holds for the other empty-string
     * defaults below.
     */
    public static String InLoadAPI_URL = "";
    public static String ITCMapServiceURL = "";
    public static String ITCMapServiceUserName = "";
    public static String ITCMapServicePassword = "";
    public static String SDUnitOfCurrency = "$";
    public static String SDUnitOfDistance = "Mile";
    public static boolean ShowAddressOnWall = false;
    public static boolean SDShowPassengerNameOnWall = true;
    /**
     * Read with getInt, so the value must be stored as an int; a value of another type under this
     * key makes getInt throw ClassCastException.
     */
    public static int SDTimeCallWallColorMinutes = 0;
    public static boolean ShowSDBackSeatOnStatus = false;
    public static boolean SoftmeterAutoStartup = false;
    public static boolean SDEnableAsteriskExtension = false;
    public static String SDAsteriskServer = "";
    public static String SDAsteriskDispatcherExt = "";
    public static String ASCS_HelpLine_Number = "";
    public static String TSPID = "0";
    public static String SIPExtPattern = "";
    public static String SIPPwdPattern = "";
    public static String TollsLabel = "Toll";
    public static String AirportFeeLabel = "Airport Fee";
    public static String DispatchFeeLabel = "Dispatch Fee";
    public static String SnowEmergencyLabel = "Snow Emergency";
    /**
     * These four are read with getFloat; a value stored under one of these keys as a string or
     * another type throws ClassCastException instead of falling back to 0.
     */
    public static float SDTollAmount = 0f;
    public static float SDAirportFee = 0f;
    public static float SDDispatchFee = 0f;
    public static float SDSnowEmergencyFee = 0f;

    /**
     * One binder per service instance, and every onBind hands out this same object.
     */
    private final IBinder binder = new AVLBinder();

    /**
     * An inner class, but loggedIn reads only the static flag, so its answer does not depend on
     * which service instance created the binder.
     */
    public class AVLBinder extends Binder implements IAVL_Service {
        @Override
        public boolean loggedIn() {
            return isloggedIn;
        }
    }

    /**
     * Reads every setting from the given preferences; a setting that was never saved keeps its
     * default.
     */
    public static void loadSettings(Context context, SharedPreferences settings) {
        prefs = settings;
        // ANDROID_ID can come back null; the next line turns that into an empty default.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A saved DeviceID wins over the platform id. For example, nothing saved and ANDROID_ID
        // null gives an empty deviceID.
        deviceID = settings.getString("DeviceID", androidId != null ? androidId : "");
        SDHS_API_URL = settings.getString("SDHS_API_URL", SDHS_API_URL);
        InLoadAPI_URL = settings.getString("InLoadAPI_URL", InLoadAPI_URL);
        ITCMapServiceURL = settings.getString("ITCMapServiceURL", ITCMapServiceURL);
        ITCMapServiceUserName = settings.getString("ITCMapServiceUserName", ITCMapServiceUserName);
        ITCMapServicePassword = settings.getString("ITCMapServicePassword", ITCMapServicePassword);
        SDUnitOfCurrency = settings.getString("SDUnitOfCurrency", SDUnitOfCurrency);
        SDUnitOfDistance = settings.getString("SDUnitOfDistance", SDUnitOfDistance);
        ShowAddressOnWall = settings.getBoolean("ShowAddressOnWall", ShowAddressOnWall);
        SDShowPassengerNameOnWall = settings.getBoolean("SDShowPassengerNameOnWall", SDShowPassengerNameOnWall);
        SDTimeCallWallColorMinutes = settings.getInt("SDTimeCallWallColorMinutes", SDTimeCallWallColorMinutes);
        ShowSDBackSeatOnStatus = settings.getBoolean("ShowSDBackSeatOnStatus", ShowSDBackSeatOnStatus);
        SoftmeterAutoStartup = settings.getBoolean("SoftmeterAutoStartup", SoftmeterAutoStartup);
        SDEnableAsteriskExtension = settings.getBoolean("SDEnableAsteriskExtension", SDEnableAsteriskExtension);
        SDAsteriskServer = settings.getString("SDAsteriskServer", SDAsteriskServer);
        SDAsteriskDispatcherExt = settings.getString("SDAsteriskDispatcherExt", SDAsteriskDispatcherExt);
        ASCS_HelpLine_Number = settings.getString("ASCS_HelpLine_Number", ASCS_HelpLine_Number);
        TSPID = settings.getString("TSPID", TSPID);
        SIPExtPattern = settings.getString("SIPExtPattern", SIPExtPattern);
        SIPPwdPattern = settings.getString("SIPPwdPattern", SIPPwdPattern);
        TollsLabel = settings.getString("TollsLabel", TollsLabel);
        AirportFeeLabel = settings.getString("AirportFeeLabel", AirportFeeLabel);
        DispatchFeeLabel = settings.getString("DispatchFeeLabel", DispatchFeeLabel);
        SnowEmergencyLabel = settings.getString("SnowEmergencyLabel", SnowEmergencyLabel);
        SDTollAmount = settings.getFloat("SDTollAmount", SDTollAmount);
        SDAirportFee = settings.getFloat("SDAirportFee", SDAirportFee);
        SDDispatchFee = settings.getFloat("SDDispatchFee", SDDispatchFee);
        SDSnowEmergencyFee = settings.getFloat("SDSnowEmergencyFee", SDSnowEmergencyFee);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // MODE_PRIVATE limits the file to this app. TaxiPlexer opens the same name, so both read
        // the same values.
        loadSettings(this, getSharedPreferences("AVLPrefsFile", MODE_PRIVATE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // reloads the settings. A restart can pass a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The time of day with milliseconds, e.g. "14:05:09.123", used to stamp log lines.
     */
    public static String get_HHMMSSsss() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII whatever the device locale.
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /**
     * Date and time of now, sent as every request's MsgTag.
     */
    public static String getDateTime() {
        // Uses a 24-hour clock and the device's default time zone; for example, 2:05:09 PM gives
        // "… 14:05:09".
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static boolean isPermissionAvailable(Context context, String permission) {
        // True only for PERMISSION_GRANTED. Below API 23, permissions granted at install time
        // report as granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
