/*
 * Tests FileShareActivity end to end. The first test shares a file without a session: it goes
 * through LoginActivity, picks the root of the cloud drive in FileManagerPopupActivity, runs the
 * started upload service, and checks the server's copy. The second test checks that a content URI
 * with no file path is refused, and that a folder fetch failing against a stopped server ends in
 * an error dialog with no wait dialog left.
 */
package ba.makrosoft.mega;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import ba.makrosoft.mega.common.client.MegaClient;
import ba.makrosoft.mega.model.ListType;
import ba.makrosoft.mega.services.ServiceRunner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class FileShareActivityTest extends AppTestBase {

	@Test
	public void fileSharedFromAnotherAppIsUploadedAfterSignIn() throws Exception {
		byte[] data = "shared from another app".getBytes("UTF-8");
		Uri uri = Uri.fromFile(writeFile(app.getCacheDir(), "shared.txt", data));
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri);
		FileShareActivity share = Robolectric.buildActivity(FileShareActivity.class, send).setup().get();
		// no session: sign in first, the share travels along
		LoginActivity login = LoginActivityTest.login(shadowOf(share).getNextStartedActivity(), EMAIL, PASSWORD, false);
		// Login runs off the main thread; waitFor keeps idling the looper until the activity
		// finishes.
		waitFor(login::isFinishing);
		// The activity LoginActivity started carries the share, so a new FileShareActivity is
		// built from that intent.
		share = Robolectric.buildActivity(FileShareActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// the target folder: the cloud drive's root, picked in FileManagerPopupActivity
		IntentForResult pick = shadowOf(share).getNextStartedActivityForResult();
		FileManagerPopupActivity popup = Robolectric.buildActivity(FileManagerPopupActivity.class, pick.intent).setup().get();
		ListView list = (ListView) popup.findViewById(R.id.move_to_listView);
		waitFor(() -> list.getAdapter() != null);
		// Position 0 with a null row view is the first row of the picker, taken here as the root
		// of the cloud drive.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(popup::isFinishing);
		// Robolectric does not pass the popup's result back on its own, so it is delivered by
		// hand.
		shadowOf(share).receiveResult(pick.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		// Exactly one started service must have run, the upload; the listing checks after this
		// depend on it having finished.
		assertEquals(1, ServiceRunner.runStartedServices());
		MegaClient client = MegaClient.getInstance(prefs);
		assertNotNull(find(client.list(ListType.CLOUD).getResourceTree(), "shared.txt"));
		// The server's plain bytes for the uploaded node must match the shared data byte for byte.
		assertArrayEquals(data, server.plainBytesOf(server.handleOf("shared.txt")));
	}

	@Test
	public void contentWithoutAFilePathIsRefusedAndAFailedFolderFetchEndsTheWait() throws Exception {
		signIn();
		// A content URI from another app, not a file URI, so there is no path to upload.
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.app/doc/1"));
		FileShareActivity share = Robolectric.buildActivity(FileShareActivity.class, send).setup().get();
		assertTrue(share.isFinishing());
		// A refused share must not open the folder picker at all.
		assertNull(shadowOf(share).getNextStartedActivityForResult());
		// Stopping the server makes the popup's folder fetch fail.
		server.stop();
		// Empty extras stand for a picker opened with no options set.
		Robolectric.buildActivity(FileManagerPopupActivity.class, new Intent().putExtras(new Bundle())).setup();
		waitFor(() -> app.getString(R.string.misc_error).equals(LoginActivityTest.dialogTitle()));
		LoginActivityTest.noWaitDialogShows();
	}
}
