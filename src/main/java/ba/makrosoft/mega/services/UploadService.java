/*
 * Uploads one local file or folder, named by the intent, into a remote parent folder while a
 * ProgressHandler shows progress in a notification. A broadcast receiver bound to that handler is
 * registered for the duration of the upload. On success the notification is replaced by a summary
 * that opens FragmentTabsPager. On failure a failure notice is shown, unless the upload was
 * canceled.
 */
package ba.makrosoft.mega.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ba.makrosoft.mega.common.ProgressHandler;
import ba.makrosoft.mega.common.ProgressType;
import ba.makrosoft.mega.common.UploadCanceledException;
import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.common.client.MegaClient;
import ba.makrosoft.mega.ui.FragmentTabsPager;

import java.io.File;

public class UploadService extends WakefulIntentService {

	public UploadService() {
		super("UPLOAD_SERVICE");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		SharedPreferences preferences =
				PreferenceManager.getDefaultSharedPreferences(this);
		String filePath = intent.getExtras().getString("f_path");
		String parentHandle = intent.getExtras().getString("u_p_h");
		// Bundle.getInt gives 0 when this extra is absent.
		Integer notificationId = intent.getExtras().getInt("noti_id");
		MegaClient client = MegaClient.getInstance(preferences);
		File f = new File(filePath);
		ProgressHandler progressHandler =
				new ProgressHandler(ProgressType.UPLOAD, f.getName(), 0L, notificationId, this);
		progressHandler.showNotification(true);
		NotificationActionReceiver receiver = new NotificationActionReceiver(progressHandler);
		registerReceiver(receiver, NotificationActionReceiver.getFilter());
		try {
			// Anything that is not a plain file, including a path that does not exist, goes to
			// uploadFolder.
			if (f.isFile()) {
				client.uploadFile(filePath, parentHandle, progressHandler, getCacheDir().getAbsolutePath());				
			} else {
				client.uploadFolder(filePath, parentHandle, progressHandler, getCacheDir().getAbsolutePath());				
			}
			String uploadedContent = Utils.parseSize(progressHandler.getTotalSize());
			progressHandler.setResourceName(f.getName());
			Notification n = progressHandler.wrapUp(uploadedContent);
			// On tap, the notification will bring up the current resource view
			Intent launchIntent = new Intent(this, FragmentTabsPager.class);
			launchIntent.setAction(Intent.ACTION_VIEW);
			// The request code is the low 32 bits of the current time, so each completed upload
			// uses a different request code.
			PendingIntent pendingIntent = PendingIntent.getActivity(this,
					Long.valueOf(System.currentTimeMillis()).intValue(), launchIntent, 0);
			n.contentIntent = pendingIntent;
			progressHandler.getManager()
				.notify(progressHandler.getNotificationId().intValue(), n);
		} catch (Exception e) {
			// A cancel is recognised both when thrown directly and when it is the immediate cause
			// of another exception; either way it is not reported as a failure.
			if (e instanceof UploadCanceledException ||
					e.getCause() instanceof UploadCanceledException) {
				// Upload was canceled by the user manually
				Log.d("UPLOAD_SERVICE", "Upload was canceled by the user...");
			} else {
				e.printStackTrace();
				Log.e("UPLOAD_SERVICE", e.getMessage() != null ?
						e.getMessage() : "Unknown error occured while uploading");
				progressHandler.showFailure("Upload failed");
			}
		} finally {
			// The receiver was registered before the try, so it is unregistered here on success,
			// cancel and failure alike.
			unregisterReceiver(receiver);
		}
	}
}
