package ralleren.ncs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would (README: "Start the app") and prints what the main screen shows.
 * -DSDHS_API_URL=..., -DInLoadAPI_URL=... and -DITCMapServiceURL=... point it at a server first.
 * Not one of the tests: surefire runs it only when named with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        SharedPreferences.Editor settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences("AVLPrefsFile", Context.MODE_PRIVATE).edit();
        for (String name : new String[]{"SDHS_API_URL", "InLoadAPI_URL", "ITCMapServiceURL"}) {
            if (System.getProperty(name) != null)
                settings.putString(name, System.getProperty(name));
        }
        settings.commit();

        TaxiPlexer activity = AndroidHost.launch();
        // Gives the server's replies time to arrive.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(activity.getWindow().getDecorView(), "");
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
