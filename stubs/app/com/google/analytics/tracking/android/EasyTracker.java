// Stand-in for the analytics library's EasyTracker, which no repository here serves: it only logs what it is sent.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

	private static final String TAG = "EasyTracker";
	private static EasyTracker instance;

	public static EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	/**
	 * Only logs; the library's tracker sends hits.
	 */
	public void activityStart(Activity activity) {
		Log.d(TAG, "activityStart " + activity);
	}

	public void activityStop(Activity activity) {
		Log.d(TAG, "activityStop " + activity);
	}

	public void send(Map<String, String> params) {
		Log.d(TAG, "send " + params);
	}
}
