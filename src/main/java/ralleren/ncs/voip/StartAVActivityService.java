/*
 * Keeps no state, so each start lives only for one command.
 */
package ralleren.ncs.voip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by PortSip.startAV: opens the call screen with the intent's "send_video", "custName" and
 * "callType" extras, then stops.
 */
public class StartAVActivityService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent screenIntent = new Intent(this, ScreenAV.class);
        // A Service has no task of its own, so Android needs this flag to start an activity from
        // it.
        screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        screenIntent.putExtra("send_video", intent.getBooleanExtra("send_video", false));
        screenIntent.putExtra("custName", intent.getStringExtra("custName"));
        screenIntent.putExtra("callType", intent.getIntExtra("callType", 0));
        startActivity(screenIntent);
        // Passing startId stops the service only if no newer start has arrived, and
        // START_NOT_STICKY keeps Android from recreating it after a kill.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
