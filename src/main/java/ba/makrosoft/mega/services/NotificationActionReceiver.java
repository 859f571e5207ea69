/*
 * Relays cancel broadcasts from download and upload notifications to the ProgressHandler it was
 * built with, ignoring those carrying another notification's ID.
 */
package ba.makrosoft.mega.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ba.makrosoft.mega.common.ProgressHandler;

/**
 * Service for handling notification action
 * events (download & upload)
 * 
 *
 */
public class NotificationActionReceiver extends BroadcastReceiver  {
	
	private ProgressHandler handler;

	public NotificationActionReceiver(ProgressHandler phandler) {
		this.handler = phandler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if("a_cancel_d".equals(intent.getAction()) || "a_cancel_u".equals(intent.getAction())) {
			// Several receivers can be registered at once; matching the "ID" extra limits the
			// cancel to one transfer.
			if(intent.getExtras().getInt("ID") == this.handler.getNotificationId()) {
				this.handler.cancel();
			}
		}
	}
	
	/**
	 * Pause and continue actions are in the filter, but onReceive acts only on the two cancel
	 * actions.
	 */
	public static IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("a_cancel_d");
		filter.addAction("a_cancel_u");
		filter.addAction("a_pause_d");
		filter.addAction("a_continue_d");
		filter.addAction("a_pause_u");
		filter.addAction("a_continue_u");
		return filter;
	}

}
