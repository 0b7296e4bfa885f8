/*
 * Restarts the app after an uncaught exception. The handler schedules TaxiPlexer to relaunch one
 * second later with a "crash" extra, writes the time, message and stack trace to a log file, then
 * finishes the activity and ends the process with status 2.
 */
package ralleren.ncs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	private Activity activity;

    public MyExceptionHandler(Activity activity) {
        this.activity = activity;
    }
    
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			Intent intent = new Intent(activity, TaxiPlexer.class);
			intent.putExtra("crash", true);
			PendingIntent pendingIntent = PendingIntent.getActivity(activity.getBaseContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager mgr = (AlarmManager)activity.getBaseContext().getSystemService(Context.ALARM_SERVICE);
			// The wall-clock alarm is set before logging, so a failure while logging still leaves
			// the relaunch scheduled before the catch exits.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
			TaxiPlexer.WriteinLogFile("UncaughtException", AVL_Service.get_HHMMSSsss()+"\n"+ex.getMessage() + "\n" + Arrays.toString(ex.getStackTrace()) + "\n\n\n");
			ex.printStackTrace();
			activity.finish();
			System.exit(2);	
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(2);
			} 		
	}
}
