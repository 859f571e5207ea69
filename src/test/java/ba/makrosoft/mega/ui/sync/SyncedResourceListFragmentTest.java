/*
 * Drives the sync tab of the main screen and the ToCloudSyncService it starts. openTab fills the
 * activity, its shadow and the fragment into fields that menu, row and the tests share, so it must
 * run before any of them. The local folder browser and the cloud folder picker are built from the
 * intents the tab starts, and their results are passed back with receiveResult. Services started
 * by menu items run synchronously through ServiceRunner, and the stub server's nodes are then read
 * through parentOf and count.
 */
package ba.makrosoft.mega.ui.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import ba.makrosoft.mega.AppTestBase;
import ba.makrosoft.mega.FileManagerPopupActivity;
import ba.makrosoft.mega.LocalFileBrowserActivity;
import ba.makrosoft.mega.R;
import ba.makrosoft.mega.common.client.MegaClient;
import ba.makrosoft.mega.model.ResourceTree;
import ba.makrosoft.mega.model.sync.DirectorySync;
import ba.makrosoft.mega.model.sync.SyncType;
import ba.makrosoft.mega.services.ServiceRunner;
import ba.makrosoft.mega.services.ToCloudSyncService;
import ba.makrosoft.mega.sql.DirectorySyncDAO;
import ba.makrosoft.mega.sql.FileSyncDAO;
import ba.makrosoft.mega.ui.FragmentTabsPager;

import com.actionbarsherlock.view.ActionMode;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;

import stubserver.StubStorageServer.Node;

/**
 * Job 14: the sync tab adds a local folder (browser, then cloud target), stars, syncs now,
 * refreshes and removes; ToCloudSyncService uploads new and changed files and migrates old records.
 */
public class SyncedResourceListFragmentTest extends AppTestBase {

	private FragmentTabsPager activity;
	private ShadowActivity shadow;
	private SyncedResourceListFragment tab;

	@Test
	public void addStarAndSyncNowUploadsNewAndChangedFiles() throws Exception {
		String root = rootOf(signIn());
		File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
		writeFile(docs, "n.txt", "first".getBytes());
		prefs.edit().putBoolean("monitor_fchanges", true).commit();
		openTab();

		menu(R.id.addSync);
		IntentForResult pick = shadow.getNextStartedActivityForResult();
		// addSync starts the local browser for a result with sb_flag set; the browser is built
		// from that same intent.
		assertTrue(pick.intent.getBooleanExtra("sb_flag", false));
		LocalFileBrowserActivity browser = Robolectric.buildActivity(LocalFileBrowserActivity.class, pick.intent).setup().get();
		ListView local = browser.findViewById(R.id.simplefm_listView);
		local.performItemClick(null, 0, 0);
		// Long-pressing Docs and confirming sets the browser's result; handing it back makes the
		// tab start the cloud folder picker for the target.
		longClickYes(local, "Docs");
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		IntentForResult target = shadow.getNextStartedActivityForResult();
		FileManagerPopupActivity popup = Robolectric.buildActivity(FileManagerPopupActivity.class, target.intent).setup().get();
		ListView remote = popup.findViewById(R.id.move_to_listView);
		// The picker lists cloud folders in the background, so the test waits until the adapter
		// has rows before searching them.
		waitFor(() -> remote.getAdapter() != null && remote.getAdapter().getCount() > 0);
		longClickYes(remote, "Cloud Drive");
		shadow.receiveResult(target.intent, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
		assertEquals("Docs", row(0).getName());

		ListView rows = tab.getListView();
		// Clicking row 0 starts the action mode; action 0 stars the sync, which is saved as high
		// priority and shown as an image on the row.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		clickAction(tab, 0);
		DirectorySync saved = new DirectorySyncDAO(app).all(EMAIL).get(0);
		assertTrue(saved.getHighPriority());
		View starred = rows.getAdapter().getView(0, null, rows);
		assertNotNull(((ImageView) starred.findViewById(R.id.item_imgRightImage)).getDrawable());
		// un-starred, the row view reused for it drops its star
		clickAction(tab, 0);
		assertNull(((ImageView) rows.getAdapter().getView(0, starred, rows).findViewById(R.id.item_imgRightImage)).getDrawable());
		// Cloud Drive was picked as the target, so the sync's handle is the root and its path is
		// the absolute local folder.
		assertEquals(root, saved.getHandle());
		assertEquals(docs.getAbsolutePath(), saved.getPath());

		menu(R.id.syncNow);
		// syncNow starts ToCloudSyncService; once it runs, Docs exists under the root and n.txt
		// under Docs with its bytes.
		ServiceRunner.runStartedServices();
		String docsHandle = server.handleOf("Docs");
		assertEquals(root, parentOf(docsHandle));
		assertEquals(docsHandle, parentOf(server.handleOf("n.txt")));
		assertArrayEquals("first".getBytes(), server.plainBytesOf(server.handleOf("n.txt")));

		writeFile(docs, "n.txt", "changed".getBytes());
		// After n.txt is rewritten, a second sync must replace it in place: still one node named
		// n.txt, now holding "changed".
		menu(R.id.syncNow);
		ServiceRunner.runStartedServices();
		assertEquals(1, count("n.txt"));
		assertArrayEquals("changed".getBytes(), server.plainBytesOf(server.handleOf("n.txt")));
	}

	@Test
	public void syncNowMigratesOldRecordsThenRefreshAndRemove() throws Exception {
		MegaClient client = signIn();
		String root = rootOf(client);
		ResourceTree folder = client.createFolder("Old", root);
		File old = new File(app.getFilesDir(), "Old");
		File o = writeFile(old, "o.txt", "old".getBytes());
		String oh = client.uploadFile(o.getPath(), folder.getDescriptor().getH(), null, null).getF().get(0).getH();
		writeFile(old, "p.txt", "new".getBytes());
		String key = prefs.getString("userKey", null);
		// The preferences hold sync records in the older JSON form: a synced_folders list with one
		// directory marked priority, a record for the folder keyed by userKey plus its path, and a
		// record for o.txt marked synced with its handle, date and size 3. p.txt has no record.
		prefs.edit().putString("synced_folders", "{\"syncedDirectories\":[{\"absolutePath\":\"" + old + "\",\"userKey\":\"" + key
				+ "\",\"remoteParentHandle\":\"" + root + "\",\"priority\":true}]}")
				.putString(key + old, "{\"absolutePath\":\"" + old + "\",\"megaHandle\":\"" + folder.getDescriptor().getH() + "\"}")
				.putString(key + o, "{\"absolutePath\":\"" + o + "\",\"currentHandle\":\"" + oh + "\",\"synced\":true,\"fileDate\":"
						+ o.lastModified() + ",\"fileSize\":3}").commit();
		openTab();

		menu(R.id.syncNow);
		// Sync now migrates these records: o.txt is not uploaded again, p.txt is uploaded into
		// Old, and the old keys are removed from the preferences.
		ServiceRunner.runStartedServices();
		assertEquals(1, count("o.txt"));
		assertEquals(folder.getDescriptor().getH(), parentOf(server.handleOf("p.txt")));
		assertFalse(prefs.getString("synced_folders", "").contains(old.getPath()));
		assertFalse(prefs.contains(key + o));

		menu(R.id.refresh);
		DirectorySync migrated = row(0);
		assertEquals("Old", migrated.getName());
		assertTrue(migrated.getHighPriority());
		// The synced size is 3 bytes of "old" plus 3 bytes of "new" = 6, and priority true became
		// high priority.
		assertEquals(Long.valueOf(6), migrated.getSyncedSize());
		ListView rows = tab.getListView();
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		// Action 1, once confirmed, removes the sync; both the DirectorySync and every FileSync
		// row are deleted.
		clickAction(tab, 1);
		yes();
		assertEquals(0, tab.getListAdapter().getCount());
		assertTrue(new DirectorySyncDAO(app).all(EMAIL).isEmpty());
		assertTrue(new FileSyncDAO(app).all().isEmpty());
	}

	@Test
	public void unlistableSyncDirDoesNotStopTheOthers() throws Exception {
		String root = rootOf(signIn());
		File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
		writeFile(docs, "n.txt", "first".getBytes());
		// Tests run as root, so a revoked permission can't be had; /dev/null exists and can't be listed.
		for (File dir : new File[] {new File("/dev/null"), docs}) {
			DirectorySync sync = new DirectorySync();
			sync.setPath(dir.getPath());
			sync.setName(dir.getName());
			sync.setHandle(root);
			sync.setSyncType(SyncType.TO_CLOUD);
			sync.setUser(EMAIL);
			sync.setHighPriority(dir != docs);
			new DirectorySyncDAO(app).save(sync);
		}
		// Both records point at the cloud root; Docs must still be uploaded even though listing
		// /dev/null fails in the same service run.
		app.startService(new Intent(app, ToCloudSyncService.class));
		ServiceRunner.runStartedServices();
		assertArrayEquals("first".getBytes(), server.plainBytesOf(server.handleOf("n.txt")));
	}

	private void openTab() {
		activity = Robolectric.buildActivity(FragmentTabsPager.class).setup().get();
		// Tab 2 is the sync tab; idling the main looper lets the pager attach the fragment whose
		// tag is "android:switcher:<pager id>:2".
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		shadow = shadowOf(activity);
		tab = (SyncedResourceListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
	}

	/**
	 * Builds the options menu as the window does and clicks an item of it.
	 */
	private void menu(int id) {
		Menu menu = new MenuBuilder(activity);
		// Only onCreatePanelMenu is called, without onPreparePanel or a visibility check, before
		// the item is performed.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		menu.performIdentifierAction(id, 0);
	}

	private DirectorySync row(int position) {
		return (DirectorySync) tab.getListAdapter().getItem(position);
	}

	private static void longClickYes(ListView list, String name) {
		int i = 0;
		// Finds the first adapter item whose toString equals name; its position is also passed as
		// the row id.
		while (!name.equals(list.getAdapter().getItem(i).toString())) {
			i++;
		}
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
		yes();
	}

	/**
	 * Clicks the fragment's action mode item at index as the native menu does.
	 */
	private static void clickAction(Object fragment, int index) throws Exception {
		// getDeclaredField looks only in the runtime class of fragment, so mMode must be declared
		// there.
		Field f = fragment.getClass().getDeclaredField("mMode");
		f.setAccessible(true);
		// The item at the index is cast to the platform click listener and invoked directly with a
		// null item.
		com.actionbarsherlock.view.Menu menu = ((ActionMode) f.get(fragment)).getMenu();
		((android.view.MenuItem.OnMenuItemClickListener) menu.getItem(index)).onMenuItemClick(null);
	}

	private static void yes() {
		// Idling after the click lets work the dialog posted run before the caller's assertions.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String parentOf(String handle) {
		// Linear scan of the server's nodes; null when no node has that handle.
		for (Node n : server.nodes()) {
			if (n.h.equals(handle)) {
				return n.p;
			}
		}
		return null;
	}

	private int count(String name) {
		int c = 0;
		for (Node n : server.nodes()) {
			// Names are read through server.nameOf for each node, so a duplicate upload of one
			// name makes the count exceed 1.
			c += name.equals(server.nameOf(n.h)) ? 1 : 0;
		}
		return c;
	}
}
