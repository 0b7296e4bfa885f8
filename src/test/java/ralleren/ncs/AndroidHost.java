package ralleren.ncs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ralleren.ncs.itc.backseat.BackSeatService;
import ralleren.ncs.sip.PortSipService;
import ralleren.ncs.taxiride.TaxiRideService;

/**
 * Plays Android's part around the app under Robolectric: a bound service hands its own binder to
 * the connection, and the launcher intent from the manifest starts the main screen.
 */
public class AndroidHost {

    public static TaxiPlexer launch() {
        CabDispatch app = (CabDispatch) RuntimeEnvironment.getApplication();
        bindable(app, AVL_Service.class);
        bindable(app, TaxiRideService.class);
        bindable(app, BackSeatService.class);
        bindable(app, PortSipService.class);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        TaxiPlexer activity = Robolectric.buildActivity(TaxiPlexer.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void bindable(CabDispatch app, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }
}
