/*
 * Robolectric tests of app-wide behaviour: lines appended to log files, the uncaught-exception
 * handler in place after launch, the permissions screen, and when the main screen opens it. setUp
 * saves, and tearDown restores, the static state these tests change: the default handler,
 * TaxiPlexer.taxiPlexer and AVL_Service.prefs. tearDown also forces ALLOW_SETTINGS_ACCESS back to
 * false. ExitTrap turns System.exit into a SecurityException that records the status, so the crash
 * test keeps running and can check what the handler did.
 */
package ralleren.ncs;

import static android.Manifest.permission.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import ralleren.regencycab.R;

import java.nio.file.Files;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class AppBasicsTest {
    /**
     * Runtime permissions granted before a screen is built. A test then denies the subset it wants
     * missing.
     */
    private static final String[] RUNTIME = {RECORD_AUDIO, CAMERA, READ_PHONE_STATE, ACCESS_FINE_LOCATION,
            WRITE_EXTERNAL_STORAGE, USE_SIP};
    private final Application app = RuntimeEnvironment.getApplication();
    private Thread.UncaughtExceptionHandler savedHandler;
    private TaxiPlexer savedTaxiPlexer;
    private SharedPreferences savedPrefs;

    /**
     * checkPermission accepts everything, so installing the trap and every other check pass. Only
     * exit is intercepted.
     */
    static class ExitTrap extends SecurityManager {
        int status;

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // The status is stored before the exception is thrown, so the test can read it even
            // after the handler catches the exception.
            throw new SecurityException("exit " + (this.status = status));
        }
    }

    @Before
    public void setUp() {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        savedTaxiPlexer = TaxiPlexer.taxiPlexer;
        savedPrefs = AVL_Service.prefs;
        // Cleared so each test starts without an earlier test's cached preferences. tearDown puts
        // the saved object back.
        AVL_Service.prefs = null;
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        TaxiPlexer.taxiPlexer = savedTaxiPlexer;
        // Reset to false rather than to a saved value.
        TaxiPlexer.ALLOW_SETTINGS_ACCESS = false;
        AVL_Service.prefs = savedPrefs;
    }

    private String read(String name) throws Exception {
        return Files.readString(app.getFilesDir().toPath().resolve(name));
    }

    @Test
    public void logFileHoldsEachTextInOrderBeforeAnyActivity() throws Exception {
        // With no main screen set, logging must still work.
        TaxiPlexer.taxiPlexer = null;
        TaxiPlexer.WriteinLogFile("Trips", "first");
        TaxiPlexer.WriteinLogFile("Other", "elsewhere");
        TaxiPlexer.WriteinLogFile("Trips", "second");

        // Each call appends its text plus a newline to "<name>.txt" in the files directory,
        // keeping one file per name and the order of the calls.
        assertEquals("first\nsecond\n", read("Trips.txt"));
        assertEquals("elsewhere\n", read("Other.txt"));
    }

    @Test
    public void crashSchedulesTheRelaunchLogsTheStackFinishesAndExits() throws Exception {
        var activity = AndroidHost.launch();
        var handler = Thread.getDefaultUncaughtExceptionHandler();
        var trap = new ExitTrap();
        // Taken before the crash so the alarm's trigger time can be checked against it.
        long before = System.currentTimeMillis();
        System.setSecurityManager(trap);
        try {
            // Calls the handler directly, on this thread, instead of really crashing.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("meter jammed"));
        } catch (SecurityException exited) {
            // The trap throws instead of exiting, so the handler exits again from its catch.
        } finally {
            System.setSecurityManager(null);
        }

        // The status the handler passes to System.exit.
        assertEquals(2, trap.status);
        assertTrue(activity.isFinishing());
        var alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The relaunch is due between 1 and 5 seconds after the crash.
        assertTrue(alarm.triggerAtTime - before >= 1000 && alarm.triggerAtTime - before < 5000);
        assertTrue(shadowOf(alarm.operation).isActivity());
        var relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(TaxiPlexer.class.getName(), relaunch.getComponent().getClassName());
        // The relaunch intent marks the start as following a crash.
        assertTrue(relaunch.getBooleanExtra("crash", false));
        String log = read("UncaughtException.txt");
        // The log holds the message, then the stack frames as a bracketed list that begins with
        // this test method.
        assertTrue(log, log.contains("meter jammed\n[ralleren.ncs.AppBasicsTest.crashSchedules"));
    }

    /**
     * Permissions are set before the screen is built, so it reads the final grant state when it is
     * created.
     */
    private PermissionsDialog openPermissions(String... missing) {
        shadowOf(app).grantPermissions(RUNTIME);
        shadowOf(app).denyPermissions(missing);
        return Robolectric.buildActivity(PermissionsDialog.class).setup().get();
    }

    private static void close(Activity screen) {
        screen.findViewById(R.id.DIALOG_CLOSE_BUTTON).performClick();
    }

    @Test
    public void permissionsScreenLocksGrantedSwitchesAndClosesWhenAllAreGranted() {
        // Overlay drawing and device admin are granted too, so every switch, including the
        // non-runtime ones, is expected on.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        PermissionsDialog screen = openPermissions();
        for (int id : new int[]{R.id.switch_audio, R.id.switch_camera, R.id.switch_telephone, R.id.switch_location,
                R.id.switch_storage, R.id.switch_draww, R.id.switch_sip, R.id.switch_admin, R.id.switch_settings}) {
            Switch s = screen.findViewById(id);
            // The switch text is the failure message, so a failure names the switch.
            assertTrue(s.getText().toString(), s.isChecked() && !s.isClickable());
        }

        close(screen);

        // With everything granted, closing returns RESULT_OK and finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void startAsksForWriteSettingsAccessOnlyWhenTheBackSeatIsOn() {
        shadowOf(app).grantPermissions(RUNTIME);
        ShadowSettings.setCanDrawOverlays(true);
        // Write-settings access is refused, so only the ITCBackSeat setting decides whether launch
        // asks for it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        SharedPreferences settings = app.getSharedPreferences("AVLPrefsFile", Context.MODE_PRIVATE);
        settings.edit().putBoolean("ITCBackSeat", true).commit();
        assertEquals(PermissionsDialog.class.getName(), shadowOf(AndroidHost.launch())
                .getNextStartedActivityForResult().intent.getComponent().getClassName());
        settings.edit().putBoolean("ITCBackSeat", false).commit();
        // With the back seat off, launch starts nothing for a result.
        assertNull(shadowOf(AndroidHost.launch()).getNextStartedActivityForResult());
    }

    @Test
    public void missingPermissionsAreAskedForAndKeepTheScreenOpen() {
        SharedPreferences settings = app.getSharedPreferences("AVLPrefsFile", Context.MODE_PRIVATE);
        ShadowSettings.setCanDrawOverlays(true);
        // Write-settings access is refused here too, which is what later blocks closing while the
        // back seat is on.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        PermissionsDialog screen = openPermissions(CAMERA);
        var shadow = shadowOf(screen);
        var camera = (Switch) screen.findViewById(R.id.switch_camera);
        assertTrue(!camera.isChecked() && camera.isClickable());

        // A click only requests the permission, with request code 101. The switch stays off until
        // the result arrives.
        camera.performClick();
        assertFalse(camera.isChecked());
        assertEquals(101, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        close(screen);
        assertEquals("All permissions are compulsory.", ShadowToast.getTextOfLatestToast());
        // Closing with a permission missing shows the toast and keeps the screen open.
        assertFalse(screen.isFinishing());

        shadowOf(app).grantPermissions(CAMERA);
        // Grant result 0 is PERMISSION_GRANTED, and the result makes the screen lock the camera
        // switch.
        screen.onRequestPermissionsResult(101, new String[]{CAMERA}, new int[]{0});
        assertTrue(camera.isChecked() && !camera.isClickable());
        var admin = (Switch) screen.findViewById(R.id.switch_admin);
        admin.performClick();
        // The admin switch asks Android to add the app's AdminReceiver as a device admin.
        var asked = shadow.getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.intent.getAction());
        assertEquals(new ComponentName(app, AdminReceiver.class),
                asked.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(admin.isChecked() && !admin.isClickable());

        settings.edit().putBoolean("ITCBackSeat", true).commit();
        close(screen);
        // With the back seat on, the refused write-settings access still blocks closing. Once the
        // setting is off, the same close succeeds.
        assertFalse(screen.isFinishing());
        settings.edit().putBoolean("ITCBackSeat", false).commit();
        close(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(screen.isFinishing());
    }
}
