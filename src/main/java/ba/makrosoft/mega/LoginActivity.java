/*
 * Shows the sign-in screen, or leaves it at once when preferences already hold a session id, user
 * key and private RSA key. onCreate fills in default download and sync folders, removes any stored
 * "pwd" entry and wires the login button. The click handler checks connectivity, email format and
 * a non-empty password before starting LoginTask. LoginTask builds a MegaClient off the main
 * thread and hands back either the init response or the exception it caught. onPostExecute stores
 * the session fields, then opens the file-share screen when the launching intent carried extras,
 * or the tabbed main screen otherwise.
 */
package ba.makrosoft.mega;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import ba.makrosoft.mega.common.AppStatus;
import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.common.client.MegaClient;
import ba.makrosoft.mega.model.ClientCallParams;
import ba.makrosoft.mega.model.ClientInitResponse;
import ba.makrosoft.mega.ui.FragmentTabsPager;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Locale;

public class LoginActivity extends SherlockActivity{

	private Button btnLogin;
	private TextView txtEmail;
	private TextView txtPassword;
	private SharedPreferences preferences;
	private CheckBox cbRememberMe;
	private ProgressDialog progress;
	private MegaClient client;
	private AlertDialog commonAlert;
	/**
	 * Holds this activity as an Activity. It is set in onCreate before any listener or task reads
	 * it, and it is used for every dialog and for the error report.
	 */
	private Activity context;
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the analytics tracker records when this screen is
		// visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		context = this;
		
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		Utils.setupFolderSyncChecks(context);

        Utils.setupFromCloudSyncService(context);

		// sid and key default to the empty string so the session check below can use length(). The
		// other values default to null, so a missing entry is detected with == null.
		String sid = preferences.getString("sid", "");
		String key = preferences.getString("userKey", "");
		String pwd = preferences.getString("pwd", null);
		String rsaKey = preferences.getString("private_rsa_key", null);
		String dwnldLoc = preferences.getString("dwnld_dest", null);
		String syncLoc = preferences.getString("sync_loc", null);

        if (dwnldLoc == null){
            // The default download folder is "<external storage root>/Download". It is written
            // back so that later reads of dwnld_dest find a value.
            dwnldLoc = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("dwnld_dest", dwnldLoc);
            editor.commit();
        }

        if (syncLoc == null){
            // The sync folder falls back to the download folder, which the block above has already
            // made non-null.
            syncLoc = dwnldLoc;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("sync_loc", syncLoc);
            editor.commit();
        }


		// Any value under "pwd" is removed on every start. The password typed on this screen is
		// only passed to LoginTask; this activity never stores it.
		if (pwd != null){
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove("pwd");
			editor.commit();
		}

		// Login is skipped only when all three of sid, userKey and private_rsa_key are present.
		// finish() does not end onCreate, so the views below are still inflated and wired.
		if (sid.length() > 0 && key.length() > 0 && rsaKey != null){
			Intent intent = new Intent(this, FragmentTabsPager.class);
			startActivity(intent);
			finish();
		}
		
		initViews();
		setViewActions();
		
		// Only the email is prefilled when rememberMe is set; the password field always starts
		// empty.
		if (preferences.getBoolean("rememberMe", false) == true){
			cbRememberMe.setChecked(true);
			txtEmail.setText(preferences.getString("email", ""));
		}
	}
	
	/**
	 * Must run before setViewActions and the rememberMe prefill, because both of them dereference
	 * these fields.
	 */
	protected void initViews(){
		
		txtEmail = (TextView) findViewById(R.id.login_txtEmail);
		txtPassword = (TextView) findViewById(R.id.login_txtPassword);
		btnLogin = (Button) findViewById(R.id.login_btnLogin);
		cbRememberMe = (CheckBox) findViewById(R.id.login_cbRemeberMe);
		
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Dropping the dialog reference lets onPostExecute skip dismissing a dialog whose window
		// has gone with the activity.
		progress = null;
	}
	
	protected void setViewActions(){
		
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The connectivity check comes first, so with no network the input is never
				// validated.
				if (!AppStatus.getInstance(context).isOnline(context)){
					commonAlert = (new AlertDialog.Builder(context)).create(); 
					commonAlert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.misc_ok),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
								}
							});
					commonAlert.setTitle(getString(R.string.misc_connection_problem));
					commonAlert.setMessage(getString(R.string.misc_check_connection));
					commonAlert.show();
				}
				else{
					// Lowercasing with Locale.ENGLISH keeps the result the same on every device
					// locale (for example, Turkish maps "I" differently). This lowercased form is
					// what gets validated, remembered and sent.
					String emailInLower = txtEmail.getText().toString().toLowerCase(Locale.ENGLISH);
					if (!Patterns.EMAIL_ADDRESS.matcher(emailInLower).matches()){
						commonAlert = (new AlertDialog.Builder(context)).create();
						commonAlert.setIcon(R.drawable.failure);
						commonAlert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.misc_ok),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										
									}
								});
						commonAlert.setTitle(getString(R.string.lgn_invalid_email));
						commonAlert.setMessage(getString(R.string.lgn_input_valid_email));
						commonAlert.show();
						txtEmail.requestFocus();
					}
					else if (txtPassword.getText().length() < 1){
						commonAlert = (new AlertDialog.Builder(context)).create();
						commonAlert.setIcon(R.drawable.failure);
						commonAlert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.misc_ok),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										
									}
								});
						commonAlert.setTitle(getString(R.string.lgn_no_password));
						commonAlert.setMessage(getString(R.string.lgn_input_password));
						commonAlert.show();
						txtPassword.requestFocus();
					}
					else{
						// The dialog is not cancelable, so the user cannot trigger a second login
						// while LoginTask runs. onPostExecute dismisses it unless onDestroy has
						// cleared the field.
						progress = new ProgressDialog(context);
						progress.setTitle(getString(R.string.misc_please_wait));
						progress.setMessage(getString(R.string.lgn_being_logged_in));
						progress.setCancelable(false);
						progress.show();
						// Remember-me stores only the lowercased email and the flag. Unchecking
						// the box clears the flag but leaves the stored email in place.
						if (cbRememberMe.isChecked() == true){
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("email", emailInLower);
							editor.putBoolean("rememberMe", true);
							editor.commit();
						}
						else{
							preferences.edit().putBoolean("rememberMe", false).commit();
						}
						// doInBackground reads these arguments by position: the email at 0 and the
						// password at 1.
						new LoginTask().execute(emailInLower, txtPassword.getText().toString());
					}
				}
			}
		});
	}
	
	/**
	 * An inner class, so it can set the activity's client field and read preferences, context and
	 * progress. The result type is Object because the result is either a ClientInitResponse or the
	 * Exception that was caught.
	 */
	class LoginTask extends AsyncTask<Object, Object, Object>{

		@Override
		protected Object doInBackground(Object... params) {
			Object info;
			try{
				String email = (String) params[0];
				String pwd = (String) params[1];
				client = new MegaClient(email, pwd, context);
				return client.getInfo();
			}
			catch(Exception ex){
				// The exception is returned rather than rethrown, so that onPostExecute, on the UI
				// thread, can choose which dialog to show.
				Log.e("LOGIN_FAILURE", ex.getMessage() != null ? ex.getMessage() : getString(R.string.misc_unknown_error) );
				info = ex;
			}
			return info;
		}
		
		@Override
		protected void onPostExecute(Object object){
			try{
				// The field is null when onDestroy ran before the task finished.
				if (progress != null)
					progress.dismiss();

				if (object instanceof ClientInitResponse){
					EasyTracker easyTracker = EasyTracker.getInstance(LoginActivity.this);
					easyTracker.send(MapBuilder.createEvent("login", "login_success",
							null, null).build());
					ClientInitResponse result = (ClientInitResponse) object;
					SharedPreferences.Editor editor = preferences.edit();
					// sid, userKey and private_rsa_key are the keys onCreate requires on the next
					// start to skip this screen. The email is written here whether or not
					// rememberMe is set.
					editor.putString("sid", result.getSid());
					editor.putString("userKey", result.getKey());
					editor.putString("email", result.getEmail());
					editor.putString("private_rsa_key", result.getPrivateKey());
					editor.commit();
					// Any extras on the launching intent are forwarded whole to FileShareActivity;
					// with no extras, the main tabs screen opens. finish() takes this screen off
					// the back stack.
					if (getIntent().getExtras() != null){
						Intent intent = new Intent(LoginActivity.this, FileShareActivity.class);
						intent.putExtras(getIntent().getExtras());
						startActivity(intent);
						finish();
					}
					else{
						Intent intent = new Intent(LoginActivity.this, FragmentTabsPager.class);
						startActivity(intent);
						finish();
					}
				}
				else if (object instanceof Exception){
					Exception exception = (Exception) object;
					// Failures whose message contains "node or user" count as wrong credentials.
					// Any other failure, one without a message too, shows the error report dialog.
					if (exception.getMessage() != null && exception.getMessage().contains("node or user")){
						EasyTracker easyTracker = EasyTracker.getInstance(LoginActivity.this);
						easyTracker.send(MapBuilder.createEvent("login", "login_invalid_credentials",
								null, null).build());
						commonAlert = (new AlertDialog.Builder(context)).create();
						commonAlert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										
									}
								});
						commonAlert.setTitle(getString(R.string.lgn_failed));
						commonAlert.setMessage(getString(R.string.lgn_provide_correct_info));
						commonAlert.show();
					}
					else{
						EasyTracker easyTracker = EasyTracker.getInstance(LoginActivity.this);
						easyTracker.send(MapBuilder.createEvent("login", "login_client_error",
								null, null).build());
						String message = ClientCallParams.getErrorMessage(exception);
						// No dialog is shown when getErrorMessage returns null or the activity
						// reference is missing.
						if (context != null && message != null){
							AlertDialog dialog = MegaDialogFactory.createErrorReportDialog(context, message);
							dialog.show();
						}
					}
				}
			}
			catch(Exception ex){
				// Errors raised while showing dialogs or starting activities are only logged here
				// and never reach the caller.
				Log.e("LOGIN", "Unexpected error occured: " + ex.getMessage());
			}
			
		}
	}
}
