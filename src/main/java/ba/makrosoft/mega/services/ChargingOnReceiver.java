/*
 * Reacts to a power broadcast by reading the current battery status and storing whether the device
 * is on USB or AC power under "p_charging". When it is charging, it queues the upstream and
 * downstream cloud sync services as wakeful work. Any exception is shown to the user as a long
 * toast.
 */
package ba.makrosoft.mega.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Discretionary on charging trigger (stand by)
 * 
 *
 */
public class ChargingOnReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.d("POWER_RECIEVER", "Power event captured...");
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky
			// battery intent without subscribing to updates; -1 is used when the plugged extra is
			// absent, which then counts as not charging.
			int chargePlug = context.getApplicationContext().registerReceiver(null, ifilter).getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			
			boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
			boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
			
			// Only USB and AC count, so any other plug value stores false and starts no sync.
			boolean charging = usbCharge || acCharge; 
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("p_charging", charging);
			// commit writes synchronously, so the flag is saved before either service is queued.
			editor.commit();
			
			if(charging) {
				// OK, let's try to sync
				WakefulIntentService.sendWakefulWork(context, ToCloudSyncService.class);
				WakefulIntentService.sendWakefulWork(context, FromCloudSyncService.class);
			}
			
		} catch(Exception exc) {
			Toast.makeText(context, " CHARGIGN STATUS: \n" + ":" +exc.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

}
