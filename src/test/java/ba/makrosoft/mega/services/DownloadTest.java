/*
 * Drives downloads from the cloud list screen down to the files on disk, using the helpers and
 * stub server of ListScreenTestBase. Items are selected, Download is chosen and confirmed, and the
 * started services are run on this thread through ServiceRunner. The tests then check the
 * decrypted files, a downloaded folder rebuilt as a directory, and the notification that opens the
 * result. A file deleted on the server between choosing Download and confirming it must end in a
 * failure notification and no local file.
 */
package ba.makrosoft.mega.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import ba.makrosoft.mega.R;
import ba.makrosoft.mega.ui.cloudresource.ListScreenTestBase;
import ba.makrosoft.mega.ui.cloudresource.ResourceListFragment;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

public class DownloadTest extends ListScreenTestBase {

	@Test
	public void downloadsSelectedItemsDecrypted() throws Exception {
		// 300 KiB + 5 goes past the first 128 KiB chunk and ends in a partial 16-byte block.
		byte[] big = new byte[300 * 1024 + 5], small = "inner text".getBytes("UTF-8");
		new Random(1).nextBytes(big);
		put(root, "movie.avi", big);
		put(client.createFolder("Docs", root).getDescriptor().getH(), "inner.txt", small);
		ResourceListFragment f = open(0);
		select(f, "movie.avi");
		// Edit is hidden while a file is selected.
		assertFalse(item(f, "Edit").isVisible());
		select(f, "Docs");
		// With two items selected, Rename is hidden.
		assertFalse(item(f, screen.getString(R.string.cd_menu_rename)).isVisible());
		action(f, screen.getString(R.string.cd_menu_download));
		press(AlertDialog.BUTTON_POSITIVE);
		// One download service is started for each selected item.
		assertEquals(2, ServiceRunner.runStartedServices());
		File movie = new File(downloads, "movie.avi");
		assertArrayEquals(big, Files.readAllBytes(movie.toPath()));
		// The selected folder is rebuilt under the download directory together with its contents.
		assertArrayEquals(small, Files.readAllBytes(new File(downloads, "Docs/inner.txt").toPath()));

		for (Notification n : shadowOf(notifications()).getAllNotifications()) {
			// Several notifications may exist, so the one titled with the file's name is picked.
			if ("movie.avi".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
				assertEquals(screen.getString(R.string.noti_download_finished), n.extras.getString(Notification.EXTRA_TEXT));
				Intent open = shadowOf(n.contentIntent).getSavedIntent();
				assertEquals(Intent.ACTION_VIEW, open.getAction());
				// Tapping the notification opens the downloaded file itself.
				assertEquals(Uri.fromFile(movie), open.getData());
				return;
			}
		}
		// Reached only when no notification titled "movie.avi" exists.
		throw new AssertionError("no finished notification");
	}

	@Test
	public void showsFailureWhenFileIsGone() throws Exception {
		String h = put(root, "gone.avi", new byte[] {1, 2});
		ResourceListFragment f = open(0);
		select(f, "gone.avi");
		action(f, screen.getString(R.string.cd_menu_download));
		// The delete happens after Download is chosen but before it is confirmed, so the service
		// finds the file gone.
		client.deleteResource(h);
		press(AlertDialog.BUTTON_POSITIVE);
		ServiceRunner.runStartedServices();
		assertEquals(screen.getString(R.string.noti_download_failed), shadowOf(notifications()).getAllNotifications().get(0).tickerText);
		// A failed download leaves no partial file behind.
		assertFalse(new File(downloads, "gone.avi").exists());
	}
}
