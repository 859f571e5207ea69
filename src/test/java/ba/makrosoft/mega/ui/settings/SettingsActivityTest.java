/*
 * Checks that preferences changed through SettingsActivity are the ones Utils.proceedWithSync and
 * the sync alarms read. syncAlarms turns Robolectric's scheduled alarms into a map from each
 * target service's class name to its repeat interval, failing if one service has two alarms.
 * bothSyncs builds the expected map for ToCloudSyncService and FromCloudSyncService at one
 * interval, so the two maps can be compared whole.
 */
package ba.makrosoft.mega.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import ba.makrosoft.mega.AppTestBase;
import ba.makrosoft.mega.LocalFileBrowserActivity;
import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.services.FromCloudSyncService;
import ba.makrosoft.mega.services.ToCloudSyncService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;
import java.util.TreeMap;

public class SettingsActivityTest extends AppTestBase {

	/** Service class name to repeat interval of the alarms set now, one alarm per service. */
	public static Map<String, Long> syncAlarms(Context context) {
		Map<String, Long> alarms = new TreeMap<String, Long>();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// put returns the earlier value for that class name, so a non-null result means a
			// second alarm for the same service.
			assertNull(alarms.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm.interval));
		}
		return alarms;
	}

	public static Map<String, Long> bothSyncs(long minutes) {
		Map<String, Long> alarms = new TreeMap<String, Long>();
		// Minutes become milliseconds: 60 minutes gives 3600000 for each service.
		alarms.put(ToCloudSyncService.class.getName(), minutes * 60000);
		alarms.put(FromCloudSyncService.class.getName(), minutes * 60000);
		return alarms;
	}

	@Test
	public void changedPreferencesAreWhatTheCodeReads() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBoxPreference) settings.findPreference("s_o_w_c")).setChecked(true);
		// With s_o_w_c checked and p_charging not yet set, proceedWithSync answers false; once
		// p_charging is true it answers true.
		assertFalse(Utils.proceedWithSync(prefs, app));
		prefs.edit().putBoolean("p_charging", true).commit();
		assertTrue(Utils.proceedWithSync(prefs, app));
		((CheckBoxPreference) settings.findPreference("wifi_conn")).setChecked(true);
		for (boolean wifi : new boolean[] {false, true}) {
			// The last argument of newInstance is the connected flag, so with wifi_conn checked
			// the result follows it: false when Wi-Fi is not connected, true when it is.
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
					ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
			assertEquals(wifi, Utils.proceedWithSync(prefs, app));
		}
		// each folder picked lands under its own key
		for (String key : new String[] {"dwnld_dest", "sync_loc"}) {
			Preference folder = settings.findPreference(key);
			// Clicking the folder preference starts LocalFileBrowserActivity for a result with
			// dwnld_dest_flg set; the returned f_foru path is stored under that preference's own
			// key and shown as its summary.
			folder.getOnPreferenceClickListener().onPreferenceClick(folder);
			IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
			assertEquals(LocalFileBrowserActivity.class.getName(), pick.intent.getComponent().getClassName());
			assertTrue(pick.intent.getBooleanExtra("dwnld_dest_flg", false));
			shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("f_foru", "/picked/" + key));
			assertEquals("/picked/" + key, prefs.getString(key, null));
			assertEquals("/picked/" + key, folder.getSummary());
		}
	}

	@Test
	public void changedSyncIntervalReschedulesBothSyncAlarms() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListPreference interval = (ListPreference) settings.findPreference("sync_interval");
		// Two changes in a row must still leave one alarm per service, at the last value of 60
		// minutes.
		interval.setValue("30");
		interval.setValue("60");
		assertEquals(bothSyncs(60), syncAlarms(app));
	}
}
