package ba.makrosoft.mega.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import ba.makrosoft.mega.LocalFileBrowserActivity;
import ba.makrosoft.mega.R;
import ba.makrosoft.mega.common.Constants;
import ba.makrosoft.mega.common.Utils;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Preference screen for the download and sync folders, the sync interval and the sync conditions.
 * A changed interval sets the sync alarms again.
 */
public class SettingsActivity extends SherlockPreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Folder keys; the index is the request code for the folder picker.
	 */
	private static final String[] FOLDER_KEYS = {Constants.DOWNLOAD_DESTINATION, Constants.SYNC_LOCATION};

	private SharedPreferences preferences;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		for (int i = 0; i < FOLDER_KEYS.length; i++) {
			// A final copy for the listener. The request code is the index into FOLDER_KEYS.
			final int requestCode = i;
			Preference folder = findPreference(FOLDER_KEYS[i]);
			// Shows the stored path, or an empty summary while unset.
			folder.setSummary(preferences.getString(FOLDER_KEYS[i], ""));
			folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(SettingsActivity.this, LocalFileBrowserActivity.class);
					intent.putExtra(Constants.DOWNLOAD_DESTINATION_FLAG, true);
					startActivityForResult(intent, requestCode);
					return true;
				}
			});
		}
	}

	/**
	 * Stores the picked folder under the preference it was picked for and shows it as summary.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick and unknown request codes are ignored. data is read only on RESULT_OK.
		if (resultCode == RESULT_OK && requestCode < FOLDER_KEYS.length) {
			// The picked folder comes back under the FILE_FOR_UPLOAD key.
			String path = data.getStringExtra(Constants.FILE_FOR_UPLOAD);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(FOLDER_KEYS[requestCode], path);
			// commit writes synchronously. The change listener also fires, but it reacts only to
			// the interval key.
			editor.commit();
			findPreference(FOLDER_KEYS[requestCode]).setSummary(path);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed. Interval changes made while this screen is paused do not
		// reset the alarms from here.
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Runs after the new value is stored, so the alarms read the new interval.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the interval resets the alarms. Folder and condition keys leave them as they are.
		if (Constants.SYN_INTERVAL.equals(key)) {
			Utils.setupFolderSyncChecks(this);
			Utils.setupFromCloudSyncService(this);
		}
	}
}
