/*
 * Drives the cloud drive and rubbish bin lists through the ListScreenTestBase helpers, then checks
 * the stub server's node table after each user action. Each test first uploads or creates folders
 * through the signed-in client and opens the main screen. It then works through long-press
 * selection, action mode items, options menu items and dialogs. Background work is awaited with
 * waitFor, which polls the list, the dialog title or the started activities.
 */
package ba.makrosoft.mega.ui.cloudresource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import ba.makrosoft.mega.R;
import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.services.ServiceRunner;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class ResourceListFragmentTest extends ListScreenTestBase {

	@Test
	public void createsFolderRefusingEmptyName() throws Exception {
		put(root, "a.txt", new byte[] {1});
		ResourceListFragment f = open(0);
		// Waiting for a.txt makes sure the first listing has loaded before the options menu is
		// built.
		row(f, "a.txt");
		menu(R.id.createFolder);
		// An empty name opens a dialog titled cd_name_empty instead of creating a folder; title()
		// reads only the latest dialog, so it is checked before the next one opens.
		answer("");
		assertEquals(screen.getString(R.string.cd_name_empty), title());
		menu(R.id.createFolder);
		answer("Photos");
		row(f, "Photos");
		// The count must be 5: the three root nodes, a.txt and Photos, so the refused empty name
		// left no node behind.
		assertEquals(3 + 2, server.nodes().size()); // the three roots, a.txt, Photos
		assertEquals(root, node(server.handleOf("Photos")).p);
		// A type of 1 marks the new node as a folder, and its parent is the cloud drive root.
		assertEquals(1, node(server.handleOf("Photos")).t);
	}

	@Test
	public void renameKeepsExtensionAndRefusesEmptyName() throws Exception {
		String h = put(root, "report.pdf", new byte[] {1});
		ResourceListFragment f = open(0);
		select(f, "report.pdf");
		action(f, screen.getString(R.string.cd_menu_rename));
		answer("");
		assertEquals(screen.getString(R.string.cd_name_empty), title());
		select(f, "report.pdf");
		action(f, screen.getString(R.string.cd_menu_rename));
		// Only the base name is typed and the old extension is kept, so "final" becomes
		// "final.pdf" on the server under the same handle.
		answer("final");
		row(f, "final.pdf");
		assertEquals("final.pdf", server.nameOf(h));
	}

	@Test
	public void deletesToRubbishBinThenForGood() throws Exception {
		final String h = put(root, "old.txt", new byte[] {1});
		String in = put(client.createFolder("Box", root).getDescriptor().getH(), "in.txt", new byte[] {2});
		final ResourceListFragment f = open(0);
		// sync is offered for one folder alone, not for a file or a file and a folder
		select(f, "old.txt");
		select(f, "Box");
		// Long-press toggles selection: old.txt, then Box, then old.txt again leaves Box as the
		// only selected item.
		select(f, "old.txt");
		assertTrue(item(f, "Setup sync").isVisible());
		// Reselecting old.txt gives a file and a folder together, which hides the sync item.
		select(f, "old.txt");
		assertFalse(item(f, "Setup sync").isVisible());
		action(f, screen.getString(R.string.cd_menu_delete));
		waitFor(() -> position(f, "old.txt") < 0 && position(f, "Box") < 0);
		// Delete in the cloud drive moves the node; its new parent is the third server node, the
		// one this test treats as the rubbish bin.
		assertEquals(server.nodes().get(2).h, node(h).p);
		final ResourceListFragment bin = tab(1);
		// Tab 1 is the rubbish bin; refresh makes it load the items that were just moved there.
		menu(R.id.refresh);
		select(bin, "old.txt");
		action(bin, screen.getString(R.string.cd_menu_delete));
		waitFor(() -> position(bin, "old.txt") < 0);
		// Deleting inside the bin removes the node from the server, so the lookup gives null.
		assertNull(node(h));
		// inside a folder of the bin too
		bin.getListView().performItemClick(row(bin, "Box"), position(bin, "Box"), 0);
		select(bin, "in.txt");
		action(bin, screen.getString(R.string.cd_menu_delete));
		waitFor(() -> position(bin, "in.txt") < 0);
		assertNull(node(in));
	}

	@Test
	public void sharesFileLinkAndDownloadsFromIt() throws Exception {
		byte[] data = "shared bytes".getBytes("UTF-8");
		put(root, "song.mp3", data);
		client.createFolder("Docs", root);
		ResourceListFragment f = open(0);
		select(f, "Docs");
		action(f, screen.getString(R.string.cd_menu_share));
		// Sharing a folder gives only this message dialog and no link.
		assertEquals(screen.getString(R.string.cd_share_files_only), shadowOf(dialog()).getMessage());
		select(f, "song.mp3");
		action(f, screen.getString(R.string.cd_menu_share));
		// The link is made in the background, then a chooser is started whose wrapped intent
		// carries the link as EXTRA_TEXT.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(link, Utils.validateDownloadLink(link));

		menu(R.id.downloadExternal);
		// Cutting the link at its last '!' drops the part after it, and the dialog then shows
		// cd_provided_link_invalid.
		answer(link.substring(0, link.lastIndexOf('!')));
		assertEquals(screen.getString(R.string.cd_provided_link_invalid), title());
		menu(R.id.downloadExternal);
		answer(link);
		waitFor(() -> screen.getString(R.string.cd_menu_download).equals(title()));
		// Confirming the download dialog starts exactly one service, which runStartedServices runs
		// here; it writes song.mp3 into downloads with the shared bytes.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, ServiceRunner.runStartedServices());
		assertArrayEquals(data, Files.readAllBytes(new File(downloads, "song.mp3").toPath()));
	}
}
