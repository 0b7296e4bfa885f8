/*
 * Launches the main activity under Robolectric and checks what startup leaves behind: the static
 * activity reference, the default uncaught-exception handler, the offline push-to-talk label, the
 * wall list, the bound AVL binder, the connection entry written to Services.txt, and the
 * permissions screen started for a result.
 */
package ralleren.ncs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralleren.regencycab.R;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheMainScreenAndBindsTheAvlService() throws Exception {
        TaxiPlexer activity = AndroidHost.launch();
        CabDispatch app = (CabDispatch) activity.getApplication();

        // The activity publishes itself in a static field, so code reading TaxiPlexer.taxiPlexer
        // reaches this same instance.
        assertSame(activity, TaxiPlexer.taxiPlexer);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyExceptionHandler);
        assertEquals("PTT (offline)", ((Button) activity.findViewById(R.id.pttButton)).getText().toString());
        assertNotNull(activity.findViewById(R.id.wallList));
        assertTrue(activity.avlService instanceof AVL_Service.AVLBinder);
        // Services.txt sits in the app's files directory and is read whole with the platform
        // default charset, so the check finds the entry wherever it appears in the file.
        String services = new String(Files.readAllBytes(new File(app.getFilesDir(), "Services.txt").toPath()));
        assertTrue(services.contains("CONNECTED -- AVL_SERVICE"));
        // No permission is granted yet, so the permissions screen is asked for a result.
        assertEquals(PermissionsDialog.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
