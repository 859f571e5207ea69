/*
 * Runs one download of a file or folder that arrives serialized in the intent, with a progress
 * notification whose cancel action reaches the ProgressHandler through a
 * NotificationActionReceiver. The receiver is registered only for the duration of the work. On
 * success the progress notification is replaced by a completion notice that opens the downloaded
 * file. A null result or an error shows a failure message, while a user cancel is only logged.
 */
package ba.makrosoft.mega.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import ba.makrosoft.mega.common.DownloadCanceledException;
import ba.makrosoft.mega.common.ProgressHandler;
import ba.makrosoft.mega.common.ProgressType;
import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.common.client.MegaClient;
import ba.makrosoft.mega.model.ResourceTree;

import java.io.File;

/**
 * Download async service...
 * 
 */
public class DownloadService extends WakefulIntentService {

	public DownloadService() {
		super("DOWNLOAD_SERVICE");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		MegaClient client = MegaClient.getInstance(prefs);
		// The intent must carry the tree under "d_rt" and the notification id under "noti_id";
		// getInt gives 0 when the id is missing.
		ResourceTree rt = (ResourceTree) intent.getExtras().getSerializable("d_rt");
		Integer notiId = intent.getExtras().getInt("noti_id");
		ProgressHandler progressHandler = new ProgressHandler(ProgressType.DOWNLOAD, rt.getResourceName(), rt.getDescriptor().getS(), notiId, this);
		progressHandler.showNotification(true);
		// The receiver holds this handler, so a cancel broadcast whose ID equals noti_id calls
		// cancel on it while the download runs.
		NotificationActionReceiver receiver = new NotificationActionReceiver(progressHandler);
		registerReceiver(receiver, NotificationActionReceiver.getFilter());
		try {
			File download;
			// Descriptor type 1 is downloaded as a folder; every other type is downloaded as a
			// single file.
			if(rt.getDescriptor().getT() == 1) {
				download = client.downloadFolder(rt, progressHandler, null);
			} else {
				download = client.downloadFile(rt, progressHandler, null);
			}
			if(download != null) {
				// For type 0 the size comes from the descriptor; otherwise it is the total the
				// handler gathered during the folder download.
				String sizeFormatted = rt.getDescriptor().getT() == 0 ? Utils.parseSize(rt.getDescriptor().getS()) : Utils.parseSize(progressHandler.getTotalSize());
				progressHandler.setResourceName(rt.getResourceName());
				Notification notification = progressHandler.wrapUp(sizeFormatted);
				Intent actionOpen = new Intent();
				actionOpen.setAction(android.content.Intent.ACTION_VIEW);
				// If the MIME map cannot be obtained, the intent falls back to the bare file URI
				// with no type.
				MimeTypeMap myMime = null;
				try {
					myMime = MimeTypeMap.getSingleton();
				} catch(Exception exc) {
					Log.e("MIME_TYPE", "Unable to get MIME type for file: " + download.getName());
				}
				if(myMime != null) {
					// getMimeTypeFromExtension returns null for an unknown extension, leaving the
					// intent with a URI but no type.
					String mimeType = myMime.getMimeTypeFromExtension(Utils.getExtension(download.getName()));
					actionOpen.setDataAndType(Uri.fromFile(download), mimeType);
				} else {
					Uri uri = Uri.fromFile(download.getAbsoluteFile());
					actionOpen.setAction(android.content.Intent.ACTION_VIEW);
					actionOpen.setData(uri);
				}
				// The current time in milliseconds, narrowed to int, is the request code, so
				// pending intents made at different moments normally get distinct codes instead of
				// matching an earlier one.
				PendingIntent openDIntent = PendingIntent.getActivity(this, Long.valueOf(System.currentTimeMillis()).intValue(), actionOpen, 0);
				notification.contentIntent = openDIntent;
				// Posting under the same notification id replaces the progress notification with
				// the finished one.
				progressHandler.getManager().notify(progressHandler.getNotificationId(), notification);
			} else {
				progressHandler.showFailure("Resource temporarily not available, please try again later");
			}
		} catch(DownloadCanceledException exc) {
			// A user cancel shows no failure notice.
			Log.d("DOWNLOAD_SERVICE", "Download was canceled by the user");
		} catch(Exception exc) {
			Log.e("DOWNLOAD_SERVICE", exc.getMessage() != null ? exc.getMessage() : "Unknown error occured while downloading");
			progressHandler.showFailure("Resource temporarily not available, please try again later");
		} finally {
			// Runs on every exit path, so the receiver never outlives this call.
			unregisterReceiver(receiver);
		}
	}

}
