/*
 * Drives LoginActivity through its form. The tests cover a successful sign-in and the session it
 * stores, input refused before any server call, a wrong password with remember-me, a session that
 * skips the form, and the error report offered when the server cannot be reached. Static helpers
 * fill the form, read the latest alert title, and check dialogs; FileShareActivityTest reuses
 * them.
 */
package ba.makrosoft.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.TextView;

import ba.makrosoft.mega.common.client.MegaClient;
import ba.makrosoft.mega.ui.FragmentTabsPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

public class LoginActivityTest extends AppTestBase {

	/** Fills the form of a LoginActivity built from intent (null: the launcher's) and clicks login. */
	static LoginActivity login(Intent intent, String email, String password, boolean remember) {
		// A null intent builds the activity as the launcher would start it.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((TextView) activity.findViewById(R.id.login_txtEmail)).setText(email);
		((TextView) activity.findViewById(R.id.login_txtPassword)).setText(password);
		((CheckBox) activity.findViewById(R.id.login_cbRemeberMe)).setChecked(remember);
		activity.findViewById(R.id.login_btnLogin).performClick();
		return activity;
	}

	static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert dialog has been shown yet, so comparing against an expected title
		// simply fails instead of throwing.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	/** No "please wait" dialog is left on screen. */
	static void noWaitDialogShows() {
		// Dialogs that were shown and then dismissed pass this check; only a progress dialog still
		// on screen fails it.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}

	static String started(android.app.Activity activity) {
		// Throws a NullPointerException when the activity started nothing, because
		// getNextStartedActivity then returns null.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void signInOpensTabsAndStoresAWorkingSession() throws Exception {
		// The address is typed in mixed case; the stored email must still equal EMAIL exactly.
		LoginActivity activity = login(null, "User@Example.COM", PASSWORD, false);
		waitFor(activity::isFinishing);
		assertEquals(FragmentTabsPager.class.getName(), started(activity));
		assertEquals(EMAIL, prefs.getString("email", null));
		// the stored sid, userKey and private_rsa_key are the server's: a folder made with them reads back
		MegaClient client = MegaClient.getInstance(prefs);
		// The folder is created with the stored session alone, so the test fails if any of the
		// three stored keys is wrong.
		String handle = client.createFolder("Made", rootOf(client)).getDescriptor().getH();
		assertEquals("Made", server.nameOf(handle));
	}

	@Test
	public void refusesMalformedEmailEmptyPasswordAndNoConnectionWithoutCallingTheServer() {
		// The address has no dot after the at sign, so the form rejects it as malformed.
		login(null, "user@example", PASSWORD, false);
		assertEquals(app.getString(R.string.lgn_invalid_email), dialogTitle());
		login(null, EMAIL, "", false);
		assertEquals(app.getString(R.string.lgn_no_password), dialogTitle());
		// A null active network makes the activity report a connection problem before trying the
		// server.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login(null, EMAIL, PASSWORD, false);
		assertEquals(app.getString(R.string.misc_connection_problem), dialogTitle());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Stricter than noWaitDialogShows: no progress dialog may have been shown at all,
			// which proves no server call was started.
			assertFalse(dialog instanceof ProgressDialog);
		}
	}

	@Test
	public void wrongPasswordFailsRememberMeFillsEmailAndSavedSessionSkipsForm() throws Exception {
		// the screen goes off while signing in: the wait dialog still closes on the answer
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(login(null, EMAIL, "wrong pass", true));
		waitFor(() -> app.getString(R.string.lgn_failed).equals(dialogTitle()));
		noWaitDialogShows();
		// A failed sign-in leaves no session behind.
		assertEquals("", prefs.getString("sid", ""));
		// Without a session the new activity stays open; because remember-me was checked, the
		// email and the checkbox are restored.
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertFalse(next.isFinishing());
		assertEquals(EMAIL, ((TextView) next.findViewById(R.id.login_txtEmail)).getText().toString());
		assertTrue(((CheckBox) next.findViewById(R.id.login_cbRemeberMe)).isChecked());
		// Once signIn stores a session, the next LoginActivity finishes at once and opens the
		// tabs.
		signIn();
		LoginActivity skipped = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(skipped.isFinishing());
		assertEquals(FragmentTabsPager.class.getName(), started(skipped));
	}

	@Test
	public void unexpectedServerAnswerOffersAnErrorReport() throws Exception {
		// With the server stopped, the sign-in gets no valid answer and shows the unknown-error
		// dialog.
		server.stop();
		LoginActivity activity = login(null, EMAIL, PASSWORD, false);
		waitFor(() -> app.getString(R.string.misc_unknown_error).equals(dialogTitle()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !dialog.isShowing());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser wraps the actual send intent in EXTRA_INTENT, so the report is read from
		// that extra.
		Intent report = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, report.getAction());
		// The report text must carry the exception, here checked only by the word Exception.
		assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("Exception"));
	}
}
