/*
 * Runs as a sticky service that the system recreates after killing it. Its binder exposes no
 * methods, so binding only ties clients to its lifetime.
 */
package ralleren.ncs.itc.backseat;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Back-seat service, started and bound by CabDispatch.
 */
public class BackSeatService extends Service {

	private final IBinder binder = new BackSeatBinder();

	public class BackSeatBinder extends Binder {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
