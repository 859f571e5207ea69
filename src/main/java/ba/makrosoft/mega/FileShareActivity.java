/*
 * Takes a shared stream, resolves it to a filesystem path and asks a folder picker for the upload
 * destination; when the picker returns OK and the device is online, it shows an upload
 * notification and hands the path, destination handle and notification id to UploadService through
 * WakefulIntentService. Without stored session values the share extras are passed on to the login
 * screen instead. sourcePath is set in onCreate before the picker starts and read in
 * onActivityResult, so the upload depends on that earlier resolution.
 */
package ba.makrosoft.mega;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.widget.Toast;

import ba.makrosoft.mega.common.AppStatus;
import ba.makrosoft.mega.common.ProgressHandler;
import ba.makrosoft.mega.common.ProgressType;
import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.services.UploadService;
import ba.makrosoft.mega.services.WakefulIntentService;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Random;

public class FileShareActivity extends SherlockActivity {
	
	private String sourcePath;
	/**
	 * Request code for the picker started in onCreate; onActivityResult only starts an upload when
	 * the result carries this code and RESULT_OK.
	 */
	private static final Integer TARGET_SELECTION_CODE = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get file intent that invoked this activity.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras == null) {
			Toast.makeText(this, "Nothing to upload.", Toast.LENGTH_SHORT).show();
			finish();
		}else {
			// if null, return, otherwise wait for the target selection.
			Uri fileUri = (Uri) extras.get(Intent.EXTRA_STREAM);
			if (fileUri == null) {
				Toast.makeText(this, "Only files can be uploaded to MEGA.", Toast.LENGTH_SHORT).show();
				finish();
			}
			else{
				// to upload a file, a user must be logged in, so test for session id and user key.
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
				String sid = pref.getString("sid", "");
				String key = pref.getString("userKey", "");
				// Only when both stored values are empty does the login screen open. The original
				// share extras are copied onto its intent.
				if (sid.isEmpty() && key.isEmpty()) {
					Intent loginIntent = new Intent(this, LoginActivity.class);
					loginIntent.putExtras(extras);
					startActivity(loginIntent);
					finish();
				}else {
					sourcePath = getRealPathFromURI(fileUri);
					// Content that resolves to no file path cannot be uploaded.
					if (sourcePath == null) {
						Toast.makeText(this, getString(R.string.cd_file_not_found), Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					Log.i("SHARE_INTENT", sourcePath);
					Intent i = new Intent(this, FileManagerPopupActivity.class);
					// The picker is started with an empty bundle, so it receives no extras from
					// here.
					Bundle b = new Bundle();
					i.putExtras(b);
					startActivityForResult(i, TARGET_SELECTION_CODE);
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// for init upload.
		if (checkOnline()) {
			try {
				// A canceled picker or any other request code skips the upload, logs a "canceled"
				// event and falls through to finish(). When offline, checkOnline has already shown
				// its dialog and none of this block runs.
				if (requestCode == TARGET_SELECTION_CODE && resultCode == android.app.Activity.RESULT_OK) {
					// extract.
					String destinationHandle = data.getStringExtra("dest_h");
					// Random id in the range 0 to Integer.MAX_VALUE - 1, shared by the
					// notification shown here and the "noti_id" extra sent to the service.
					Integer notiId = new Random().nextInt(Integer.MAX_VALUE);
					ProgressHandler pHandle = new ProgressHandler(ProgressType.UPLOAD, Utils.getFileName(sourcePath), 0L, notiId, this);
					pHandle.showNotification(true);
					// start IS for upload
					Intent uploadIntent = new Intent(this, UploadService.class);
					uploadIntent.putExtra("f_path", sourcePath);
					uploadIntent.putExtra("u_p_h", destinationHandle);
					uploadIntent.putExtra("noti_id", notiId);
					WakefulIntentService.sendWakefulWork(this, uploadIntent);
					EasyTracker easyTracker = EasyTracker.getInstance(this);
					  easyTracker.send(MapBuilder
					      .createEvent("local_share", "ok", null, null)
					      .build()
					  );
				}else {
					EasyTracker easyTracker = EasyTracker.getInstance(this);
					  easyTracker.send(MapBuilder
					      .createEvent("local_share", "canceled", null, null)
					      .build()
					  );
				}
			}catch (Exception e) {
				// Any exception while starting the upload, such as a null result intent, shows
				// this dialog. The return below keeps the activity open until the dialog's button
				// finishes it.
				AlertDialog failedDialog = new AlertDialog.Builder(this).create();
				failedDialog.setIcon(R.drawable.failure);
				failedDialog.setTitle(getString(R.string.misc_error));
				failedDialog.setMessage(getString(R.string.misc_unexpected_response));
                                failedDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.misc_ok), new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
				failedDialog.show();
				return;
			}
			// Reached on the paths that show no dialog; a dialog's button finishes instead.
			finish();
		}
	}
	
	/**
	 * Returns false and shows an offline dialog when the device has no connection; the dialog
	 * button closes the activity.
	 */
	private boolean checkOnline() {
		AppStatus status = AppStatus.getInstance(this);
		boolean connected = true;
		if (!status.isOnline(this)) {
			AlertDialog offlineDialog = new AlertDialog.Builder(this).create();
			offlineDialog.setIcon(R.drawable.failure);
			offlineDialog.setTitle(getString(R.string.misc_offline));
			offlineDialog.setMessage(getString(R.string.misc_offline_msg));
			offlineDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.misc_ok), new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
			offlineDialog.show();
			connected = false;
		}
		return connected;
	}
	
	private String getRealPathFromURI(Uri contentUri) {
		String res = null;
		if(contentUri.getScheme().toString().compareTo("content")==0)
		{
			String[] proj = { MediaStore.Images.Media.DATA };
		    CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
		    // Calling loadInBackground directly runs the query on the current thread rather than
		    // through a loader manager.
		    Cursor cursor = loader.loadInBackground();
			// Only the first row is read; no cursor, no row or no DATA column leaves res null.
			if (cursor != null) {
				int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column_index >= 0 && cursor.moveToFirst()) {
					res = cursor.getString(column_index);
				}
				cursor.close();
			}
		}
		else
		{
			res = contentUri.getPath(); 
		}
		return res;
	}
}
