/*
 * Binding succeeds for every client because onBind returns the one empty Binder this service
 * instance creates, and that binder exposes no methods.
 */
package ralleren.ncs.taxiride;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Taxi ride service, bound by CabDispatch.
 */
public class TaxiRideService extends Service {

	private final IBinder binder = new TaxiRideBinder();

	public class TaxiRideBinder extends Binder {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
