/*
 * Builds and refreshes one status-bar notification for a single upload or download, keyed by the
 * id passed to the constructor. On Honeycomb and earlier it fills a custom RemoteViews layout on a
 * stored Notification. On later releases it keeps a NotificationCompat.Builder and rebuilds from
 * it on each change. showNotification must run first, because updateProgress, wrapUp and
 * showFailure reuse the notification or builder that it creates. cancel sets a flag that makes
 * updateProgress do nothing, and wrapUp returns the finished notification without posting it.
 */
package ba.makrosoft.mega.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import ba.makrosoft.mega.R;
import ba.makrosoft.mega.ui.FragmentTabsPager;

import java.util.Formatter;

public class ProgressHandler {

	private NotificationManager manager;
	private NotificationCompat.Builder builder;
	/**
	 * showNotification sets this only on Honeycomb and earlier; on later releases it sets builder
	 * instead, and each method reads the one that matches the running release.
	 */
	private Notification notification;
	private String resourceName;
	private String progressDetails;
	
	private ProgressType progressType;
	private Long size;
	private Long totalSize;
	private Context context;
	private Integer notificationId;
	/**
	 * Set by cancel(); while true, updateProgress posts nothing.
	 */
	private Boolean cancel;
	private Boolean resume;
	private Boolean pause;
	
	/**
	 * Shown below the progress bar, or as the content text, only when a cancel action is attached.
	 */
	private static final String CANCEL_MSG = "Touch to cancel";
	
	/**
	 * Only stores its arguments and looks up the NotificationManager; nothing appears until
	 * showNotification is called, and totalSize starts at 0.
	 */
	public ProgressHandler(ProgressType progressType, String resourceName, Long resourceSize, Integer notiId, Context context) {

		this.cancel = false;
		this.resume = false;
		this.pause  = false;
		
		this.progressType = progressType;
		this.resourceName  = resourceName;
		this.size         = resourceSize;
		this.context      = context;
		this.totalSize    = 0L;
		this.manager      = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.notificationId = notiId;
	}
	
	/**
	 * Shows the initial progress notification in the status bar.
	 * 
	 * @param createCancelAction if true, touching the notification broadcasts a cancel action
	 */
	@SuppressWarnings("deprecation")
	public void showNotification(Boolean createCancelAction) {

		// The bundle puts the notification id into the cancel broadcast under "ID", so the
		// broadcast names the notification it came from.
		Bundle b = new Bundle();
		b.putInt("ID", this.notificationId);
		
		String action = null;
		
		PendingIntent cancelPendingIntent = null;
		if (createCancelAction) {
			// DOWNLOAD gives "a_cancel_d"; any other type, including UPLOAD, gives "a_cancel_u".
			action = ProgressType.DOWNLOAD.equals(this.progressType) ? "a_cancel_d" : "a_cancel_u";
			Intent cancelIntent = new Intent(action);
			cancelIntent.putExtras(b);			
			// The notification id as request code gives each transfer its own PendingIntent, so
			// FLAG_UPDATE_CURRENT never puts another transfer's ID into it.
			cancelPendingIntent = PendingIntent.getBroadcast(this.context, this.notificationId, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		// HONEYCOMB is API 11, so API 11 and below use the legacy Notification constructor with a
		// custom layout, and API 12 and up use the builder branch.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			
			if (this.progressType==ProgressType.DOWNLOAD) {
				this.notification = new Notification(R.drawable.m_download_small, "", System.currentTimeMillis());
			}
			else {
				this.notification = new Notification(R.drawable.m_upload_small, "", System.currentTimeMillis());
			}
			
			RemoteViews remoteView = new RemoteViews(this.context.getApplicationContext().getPackageName(), R.layout.layout_progress);
			// The bar starts at 0 out of 100; later updates pass percentages on the same scale.
			remoteView.setProgressBar(R.id.status_progress, 100, 0, false);

			if (ProgressType.DOWNLOAD.equals(this.progressType)) {
				notification.tickerText = this.context.getString(R.string.noti_downloading);
				remoteView.setImageViewResource(R.id.status_icon, R.drawable.m_download_small);
				remoteView.setTextViewText(R.id.progress_status_content_info, this.context.getString(R.string.noti_download_pending));
				
				// The Formatter inserts the resource name into the localized format string, and
				// out().toString() returns the formatted text.
				remoteView.setTextViewText(R.id.progress_status_text, 
						                   new Formatter().format(this.context.getString(R.string.noti_downloading_f), this.resourceName).out().toString());				
			}
			else {    // Upload
				notification.tickerText = this.context.getString(R.string.noti_uploading);
				remoteView.setImageViewResource(R.id.status_icon, R.drawable.m_upload_small);
				remoteView.setTextViewText(R.id.progress_status_content_info, this.context.getString(R.string.noti_upload_pending));
				
				remoteView.setTextViewText(R.id.progress_status_text, 
		                   new Formatter().format(this.context.getString(R.string.noti_uploading_f), this.resourceName).out().toString());								
			}
			
			notification.contentView = remoteView;
			
			// cancelPendingIntent is non-null only when createCancelAction is true, so it is
			// attached only in this case.
			if (createCancelAction) {

				notification.contentIntent = cancelPendingIntent;
				remoteView.setTextViewText(R.id.progress_status_below_p_left, CANCEL_MSG);
			}
			else {
				
				// Without a cancel action, touching the notification opens the
				// FragmentTabsPager list view instead.
				Intent viewIntent = new Intent(this.context, FragmentTabsPager.class);
				viewIntent.setAction(Intent.ACTION_VIEW);
				// Long.intValue keeps the low 32 bits of the millisecond clock, which serves as a
				// request code that usually differs from call to call.
				notification.contentIntent = PendingIntent.getActivity(this.context, Long.valueOf(System.currentTimeMillis()).intValue(), viewIntent, 0);				
			}
			
			// FLAG_AUTO_CANCEL removes the notification when it is touched. FLAG_ONLY_ALERT_ONCE
			// keeps later notify calls with the same id from alerting again.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE; 
			
			// Posting under notificationId means later calls with the same id replace this
			// notification rather than add another.
			this.manager.notify(this.notificationId, notification);
		}
		else {
			
			// The builder is kept in a field, so the icon, when and auto-cancel values set here
			// carry into every later build.
			this.builder = new NotificationCompat.Builder(context);
			this.builder.setWhen(System.currentTimeMillis());
			
			if (ProgressType.UPLOAD==this.progressType) {
				
				this.builder.setContentTitle(new Formatter().format(this.context.getString(R.string.noti_uploading_f), this.resourceName).out().toString());
				this.builder.setTicker(this.context.getString(R.string.noti_uploading));

				this.builder.setSmallIcon(R.drawable.m_upload_small);
				this.builder.setContentInfo(this.context.getString(R.string.noti_upload_pending));			
			}
			else {

				this.builder.setContentTitle(new Formatter().format(this.context.getString(R.string.noti_downloading_f), this.resourceName).out().toString());
				this.builder.setTicker(this.context.getString(R.string.noti_downloading));

				this.builder.setSmallIcon(R.drawable.m_download_small);
				this.builder.setContentInfo(this.context.getString(R.string.noti_download_pending));
			}			

			// On this path no content intent is set without a cancel action, unlike the legacy
			// path, which opens FragmentTabsPager.
			if (createCancelAction) {
				
				this.builder.setContentIntent(cancelPendingIntent);
				this.builder.setContentText(CANCEL_MSG);
			}			
			this.builder.setAutoCancel(true);
			this.builder.setProgress(100, 0, false);
			Notification ret = this.builder.build();
			
			// The flags are OR'd onto whatever build() already set, so nothing the builder chose
			// is lost.
			ret.flags |= Notification.FLAG_AUTO_CANCEL;
			ret.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
			
			this.manager.notify(this.notificationId, ret);
		}
	}
	
	/**
	 * Redraws the bar at currentProgress out of 100 with contentInfo beside it; for example, 42
	 * fills 42 percent. The legacy path builds a fresh RemoteViews each time, so it sets the icon
	 * and title again. The newer path changes only the builder's progress, title and info.
	 */
	@SuppressWarnings("deprecation")
	public void updateProgress(Integer currentProgress, String contentInfo) {

		// getCancel unboxes a Boolean that the constructor sets to false.
		if (!this.getCancel()) {
			
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
				
				RemoteViews remoteView = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.layout_progress);
				if (ProgressType.UPLOAD==this.progressType) {

					remoteView.setImageViewResource(R.id.status_icon, R.drawable.m_upload_small);
					remoteView.setTextViewText(R.id.progress_status_text, 
			                   new Formatter().format(this.context.getString(R.string.noti_uploading_f), this.resourceName).out().toString());
				}
				else {

					remoteView.setImageViewResource(R.id.status_icon, R.drawable.m_download_small);
					remoteView.setTextViewText(R.id.progress_status_text, 
			                   new Formatter().format(this.context.getString(R.string.noti_downloading_f), this.resourceName).out().toString());			
				}
					
				remoteView.setTextViewText(R.id.progress_status_content_info, contentInfo);
				remoteView.setProgressBar(R.id.status_progress, 100, currentProgress, false);
				// Only contentView is swapped, so the ticker, content intent and flags set by
				// showNotification stay on the same Notification object.
				notification.contentView = remoteView;			
				
				this.manager.notify(this.notificationId, notification);
			}
			else {
					
				// The maximum stays 100, so currentProgress is expected as a percentage from 0 to
				// 100.
				this.builder.setProgress(100, currentProgress, false);
				
				if (ProgressType.UPLOAD==this.progressType) {
	
					this.builder.setContentTitle(new Formatter().format(this.context.getString(R.string.noti_uploading_f), this.resourceName).out().toString());
				}
				else {
					this.builder.setContentTitle(new Formatter().format(this.context.getString(R.string.noti_downloading_f), this.resourceName).out().toString());
				}
				
				this.builder.setContentInfo(contentInfo);				
				
				if (!pause) {
					
				}
				
				// Each build() produces a new Notification from the builder's current state.
				Notification res = this.builder.build();
				// FLAG_ONLY_ALERT_ONCE keeps the repeated updates from playing the ticker or sound again.
				res.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
				
				this.manager.notify(this.notificationId, res);
			}
		}
	}
	
	/**
	 * Puts the notification into its finished state and returns it without calling notify, so it
	 * appears only once the caller posts it. On the legacy path the stored Notification itself is
	 * changed and returned.
	 */
	@SuppressWarnings("deprecation")
	public Notification wrapUp(String contentInfo) {

		Notification res;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {

			RemoteViews remoteView = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.layout_progress);
			
			if (ProgressType.UPLOAD==this.progressType) {
			
				remoteView.setImageViewResource(R.id.status_icon, R.drawable.m_upload_small);
				remoteView.setTextViewText(R.id.progress_status_below_p_left, this.context.getString(R.string.noti_upload_finished));
				
				this.notification.tickerText = new Formatter().format(this.context.getString(R.string.noti_finished_uploading_f), this.resourceName).out().toString();
			}
			else {
				remoteView.setImageViewResource(R.id.status_icon, R.drawable.m_download_small);
				remoteView.setTextViewText(R.id.progress_status_below_p_left, this.context.getString(R.string.noti_download_finished));

				notification.tickerText = new Formatter().format(this.context.getString(R.string.noti_finished_downloading_f), this.resourceName).out().toString();
			}
			
			remoteView.setTextViewText(R.id.progress_status_text, this.resourceName);
			remoteView.setTextViewText(R.id.progress_status_content_info, contentInfo);

			// The bar is forced to 100 of 100 whatever the last update showed.
			remoteView.setProgressBar(R.id.status_progress, 100, 100, false);
			this.notification.contentView = remoteView;

			// The flags are replaced, not OR'd, which drops FLAG_ONLY_ALERT_ONCE so the finished
			// ticker can alert again.
			this.notification.flags = Notification.FLAG_AUTO_CANCEL;
			
			res = this.notification;
		}
		else {
			
			// The builder keeps the last progress value and the content intent, since neither is
			// reset here.
			this.builder.setContentTitle(this.resourceName);

			if (ProgressType.UPLOAD==this.progressType) {
				this.builder.setContentText(this.context.getString(R.string.noti_upload_finished));
				this.builder.setTicker(new Formatter().format(this.context.getString(R.string.noti_finished_uploading_f), this.resourceName).out().toString());
			}
			else {
				this.builder.setContentText(this.context.getString(R.string.noti_download_finished));
				this.builder.setTicker(new Formatter().format(this.context.getString(R.string.noti_finished_downloading_f), this.resourceName).out().toString());
			}
			
			this.builder.setContentInfo(contentInfo);	
				
			res = this.builder.build();
			// Assigning the flags replaces everything build() set, leaving only auto-cancel.
			res.flags = Notification.FLAG_AUTO_CANCEL; // Ordinary flag set
		}
		
		return res;
	}
	
	/**
	 * Replaces the progress notification under the same id with a failure notice that shows
	 * failureMessage, and posts it at once, unlike wrapUp.
	 */
	@SuppressWarnings("deprecation")
	public void showFailure(String failureMessage) {
	
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) { 
			
			RemoteViews remoteView = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.layout_progress);
				
			if (ProgressType.UPLOAD==this.progressType) {
				remoteView.setImageViewResource(R.id.status_icon, R.drawable.failure);
				notification.tickerText = this.context.getString(R.string.noti_upload_failed);
			}
			else {
				remoteView.setImageViewResource(R.id.status_icon, R.drawable.m_download_small);
				notification.tickerText = this.context.getString(R.string.noti_download_failed);
			}
			
			remoteView.setTextViewText(R.id.progress_status_text, this.resourceName);
			remoteView.setTextViewText(R.id.progress_status_content_info, failureMessage);			
				
			// The legacy layout shows a full bar on failure as well.
			remoteView.setProgressBar(R.id.status_progress, 100, 100, false);
			
			notification.contentView = remoteView;		
			// Plain assignment drops FLAG_ONLY_ALERT_ONCE, so the failure ticker can alert.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			this.manager.notify(this.notificationId, notification);			
		}
		else {

			// On this path the failure icon is used for both uploads and downloads.
			this.builder.setSmallIcon(R.drawable.failure);		
			this.builder.setContentTitle(this.resourceName);
			if (ProgressType.UPLOAD==this.progressType) {
				this.builder.setTicker(this.context.getString(R.string.noti_upload_failed));				
			}
			else {
				this.builder.setTicker(this.context.getString(R.string.noti_download_failed));
			}
			this.builder.setContentInfo(failureMessage);
						
			Notification res = this.builder.build();
			res.flags = Notification.FLAG_AUTO_CANCEL; // Ordinary flag set
			this.manager.notify(this.notificationId, res);
		}
	}
	
	/**
	 * The flag is set before the notification is removed, so any updateProgress call after this
	 * returns without posting it again.
	 */
	public void cancel() {
		
		this.cancel = true;
		this.manager.cancel(this.notificationId);
	}
	
	public NotificationManager getManager() {
		return manager;
	}

	public void setManager(NotificationManager manager) {
		this.manager = manager;
	}

	public NotificationCompat.Builder getBuilder() {
		return builder;
	}

	public void setBuilder(NotificationCompat.Builder builder) {
		this.builder = builder;
	}

	public Notification getNotification() {
		return notification;
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getProgressDetails() {
		return progressDetails;
	}

	public void setProgressDetails(String progressDetails) {
		this.progressDetails = progressDetails;
	}

	public ProgressType getProgressType() {
		return progressType;
	}

	public void setProgressType(ProgressType progressType) {
		this.progressType = progressType;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public Long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(Long totalSize) {
		this.totalSize = totalSize;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * The manager is not fetched again from the new context; the one from the constructor stays.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public Integer getNotificationId() {
		return notificationId;
	}

	/**
	 * Later notify and cancel calls use the new id, and a notification already posted under the
	 * old id stays.
	 */
	public void setNotificationId(Integer notificationId) {
		this.notificationId = notificationId;
	}

	public Boolean getCancel() {
		return cancel;
	}

	public void setCancel(Boolean cancel) {
		this.cancel = cancel;
	}

	public Boolean getResume() {
		return resume;
	}

	public void setResume(Boolean resume) {
		this.resume = resume;
	}

	public Boolean getPause() {
		return pause;
	}

	public void setPause(Boolean pause) {
		this.pause = pause;
	}
	
}
