package ralleren.ncs.sip;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by CabDispatch.initialize_PortSIP while the SIP SDK is in use; the binder hands back the
 * service itself.
 */
public class PortSipService extends Service {
    private final MyBinder binder = new MyBinder();

    public class MyBinder extends Binder {
        public PortSipService getService() {
            return PortSipService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
