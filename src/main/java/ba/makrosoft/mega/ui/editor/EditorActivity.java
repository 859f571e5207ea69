package ba.makrosoft.mega.ui.editor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ba.makrosoft.mega.MegaDialogFactory;
import ba.makrosoft.mega.R;
import ba.makrosoft.mega.common.Constants;
import ba.makrosoft.mega.common.client.MegaClient;
import ba.makrosoft.mega.model.ClientCallParams;
import ba.makrosoft.mega.model.ResourceDescriptor;
import ba.makrosoft.mega.model.ResourceTree;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Edits a text file of the cloud drive: downloads it into the cache folder, shows its text, and on
 * save uploads the new text under the same name into the same folder and removes the old node.
 */
public class EditorActivity extends SherlockActivity {

	/**
	 * client and file are set by LoadTask and read by SaveTask. Save stays disabled until LoadTask
	 * has succeeded, so SaveTask always finds both set.
	 */
	private EditText text;
	private Button save;
	private ProgressDialog progress;
	private MegaClient client;
	private File file;
	private String handle;
	private String parentHandle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor);
		text = (EditText) findViewById(R.id.editor_text);
		save = (Button) findViewById(R.id.editor_save);
		Bundle extras = getIntent().getExtras();
		handle = extras.getString(Constants.SOURCE_HANDLE);
		parentHandle = extras.getString(Constants.EDITOR_PARENT_HANDLE);
		// Only the handle, name and key are filled in. That is all downloadFile receives here.
		ResourceTree resource = new ResourceTree();
		resource.setDescriptor(new ResourceDescriptor());
		resource.getDescriptor().setH(handle);
		resource.setResourceName(extras.getString(Constants.EDITOR_RESOURCE_NAME));
		resource.setResourceKey(extras.getByteArray(Constants.EDITOR_RESOURCE_KEY));
		setTitle(resource.getResourceName());
		// Nothing can be saved before the text is there.
		save.setEnabled(false);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showProgress(R.string.editor_saving);
				new SaveTask().execute(text.getText().toString());
			}
		});
		showProgress(R.string.misc_fetching_remote);
		new LoadTask().execute(resource);
	}

	private void showProgress(int message) {
		// Not cancelable, so back cannot close it. Only failed() dismisses it.
		progress = ProgressDialog.show(this, getString(R.string.misc_please_wait), getString(message), true, false);
	}

	/**
	 * Dismisses the progress and shows the error dialog when the task returned an Exception.
	 */
	private boolean failed(Object result) {
		// Both outcomes dismiss the dialog, so every onPostExecute must call this exactly once.
		progress.dismiss();
		if (result instanceof Exception) {
			MegaDialogFactory.createErrorReportDialog(this, ClientCallParams.getErrorMessage((Exception) result)).show();
			return true;
		}
		return false;
	}

	/**
	 * Downloads the file into the cache folder and returns its text, or the Exception.
	 */
	class LoadTask extends AsyncTask<ResourceTree, Object, Object> {

		@Override
		protected Object doInBackground(ResourceTree... params) {
			try {
				client = MegaClient.getInstance(PreferenceManager.getDefaultSharedPreferences(EditorActivity.this));
				file = client.downloadFile(params[0], null, getCacheDir().getAbsolutePath());
				// The whole file is read into memory. readFully throws EOFException if fewer than
				// file.length() bytes arrive.
				byte[] data = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					in.readFully(data);
				} finally {
					in.close();
				}
				// Decoded as UTF-8 here and encoded as UTF-8 in SaveTask, so an unchanged text is
				// written back byte for byte.
				return new String(data, "UTF-8");
			} catch (Exception e) {
				// Errors are returned rather than thrown, so onPostExecute shows them on the UI
				// thread.
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (!failed(result)) {
				text.setText((String) result);
				save.setEnabled(true);
			}
		}
	}

	/**
	 * Writes the text over the cached file, uploads it into the parent folder and removes the old
	 * node, as a sync overwrite does. Returns the new handle, or the Exception.
	 */
	class SaveTask extends AsyncTask<String, Object, Object> {

		@Override
		protected Object doInBackground(String... params) {
			try {
				// Overwrites the cached copy in place, so the upload keeps the file's name.
				OutputStream out = new FileOutputStream(file);
				try {
					out.write(params[0].getBytes("UTF-8"));
				} finally {
					out.close();
				}
				// Uploading comes before deleting: if the upload throws, the old node is kept. The
				// new handle is the first node of the upload answer.
				String newHandle = client.uploadFile(file.getAbsolutePath(), parentHandle, null,
						getCacheDir().getAbsolutePath()).getF().get(0).getH();
				client.deleteResource(handle);
				return newHandle;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (!failed(result)) {
				Intent data = new Intent();
				// The caller gets both handles so it can replace the old node with the new one.
				data.putExtra(Constants.EDITOR_NEW_HANDLE, (String) result);
				data.putExtra(Constants.EDITOR_OLD_HANDLE, handle);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
}
