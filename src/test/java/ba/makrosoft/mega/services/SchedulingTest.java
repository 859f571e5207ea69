/*
 * Checks when the two sync services are scheduled or started. App start and the boot broadcast
 * must set both repeating alarms, using the interval stored in preferences. Power-connected events
 * must start the to-cloud and then the from-cloud sync only when the sticky battery state reports
 * a charger. broadcast runs the main looper after each send, so receivers have acted before the
 * asserts.
 */
package ba.makrosoft.mega.services;

import static ba.makrosoft.mega.ui.settings.SettingsActivityTest.bothSyncs;
import static ba.makrosoft.mega.ui.settings.SettingsActivityTest.syncAlarms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import ba.makrosoft.mega.AppTestBase;
import ba.makrosoft.mega.LoginActivity;
import ba.makrosoft.mega.common.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class SchedulingTest extends AppTestBase {

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Robolectric delivers broadcasts through the main looper, so it is idled before anything
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void appStartAndBootSetBothSyncAlarms() {
		Robolectric.buildActivity(LoginActivity.class).setup();
		// Starting LoginActivity schedules both syncs with an interval of 10.
		assertEquals(bothSyncs(10), syncAlarms(app));
		// a reboot clears the alarms
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Cancelling every alarm mimics the empty alarm list after a reboot.
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			alarmManager.cancel(alarm.operation);
		}
		assertTrue(syncAlarms(app).isEmpty());
		// The interval is stored as a string. The boot receiver must read the new value, 360.
		prefs.edit().putString("sync_interval", "360").commit();
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(bothSyncs(360), syncAlarms(app));
	}

	@Test
	public void powerEventsStartSyncsOnlyWhilePlugged() {
		// This flag limits syncing to times when the device is charging.
		prefs.edit().putBoolean("s_o_w_c", true).commit();
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0);
		// A sticky battery broadcast with plugged 0 is what the code reads as "not charging".
		app.sendStickyBroadcast(battery);
		broadcast(Intent.ACTION_POWER_CONNECTED);
		// Power-connected alone is not enough; the sticky battery state still says unplugged.
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(Utils.proceedWithSync(prefs, app));
		app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		broadcast(Intent.ACTION_POWER_CONNECTED);
		assertTrue(Utils.proceedWithSync(prefs, app));
		// The to-cloud sync is started before the from-cloud sync.
		assertEquals(ToCloudSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(FromCloudSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// unplugged: the stored flag goes back to false, so the syncs wait
		app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		broadcast(Intent.ACTION_POWER_DISCONNECTED);
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(Utils.proceedWithSync(prefs, app));
	}
}
