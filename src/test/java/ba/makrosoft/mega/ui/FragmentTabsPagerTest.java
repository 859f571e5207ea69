/*
 * Drives the main tabbed screen over a signed-in account on the stub server. The cloud tab lists
 * folders, opens them, goes back up by list row and Back, and refreshes from the options menu. The
 * rubbish-bin tab lists the trash root. Signing out from the cloud or sync page clears the session
 * and returns to login. The helpers find a page's fragment by the tag the pager gives it, read the
 * shown names from the adapter, and build the options menu as the window would, so menu actions
 * run through the activity and its fragments.
 */
package ba.makrosoft.mega.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.Window;
import android.widget.PopupMenu;

import ba.makrosoft.mega.AppTestBase;
import ba.makrosoft.mega.LoginActivity;
import ba.makrosoft.mega.R;
import ba.makrosoft.mega.common.client.MegaClient;
import ba.makrosoft.mega.model.ListType;
import ba.makrosoft.mega.model.RemoteFS;
import ba.makrosoft.mega.model.ResourceTree;
import ba.makrosoft.mega.ui.cloudresource.ResourceListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabsPagerTest extends AppTestBase {

	static ListFragment tab(FragmentTabsPager activity, int position) {
		// FragmentPagerAdapter tags each page's fragment as "android:switcher:<pager
		// id>:<position>".
		return (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	static List<String> names(ListFragment list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			// Names come from the adapter, so they are checked without laying out any views.
			names.add(((ResourceTree) list.getListAdapter().getItem(i)).getResourceName());
		}
		return names;
	}

	/** The options menu as the window builds it for the page shown. */
	static Menu optionsMenu(Activity activity) {
		// PopupMenu is used only to get a concrete Menu for the activity and its fragments to
		// fill.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	@Test
	public void cloudDriveListsOpensFoldersWalksBackAndRefreshes() throws Exception {
		MegaClient client = signIn();
		String docs = client.createFolder("Docs", rootOf(client)).getDescriptor().getH();
		client.createFolder("Sub", docs);
		client.uploadFile(writeFile(downloads, "a.txt", new byte[] {1}).getPath(), docs, null, null);
		FragmentTabsPager activity = Robolectric.buildActivity(FragmentTabsPager.class).setup().get();
		ListFragment cloud = tab(activity, 0);
		// Listing decrypts in the background, so the names are polled.
		waitFor(() -> names(cloud).equals(asList("Docs")));
		cloud.getListView().performItemClick(null, 0, 0);
		// names deeper down may still be decrypting
		waitFor(() -> names(cloud).equals(asList("Cloud Drive", "Sub", "a.txt")));
		cloud.getListView().performItemClick(null, 1, 0);
		// The click at position 1 brings back the root list.
		assertEquals(asList("Docs"), names(cloud));
		cloud.getListView().performItemClick(null, 0, 0);
		assertEquals(asList("Cloud Drive", "Sub", "a.txt"), names(cloud));
		client.createFolder("Added", docs);
		optionsMenu(activity).performIdentifierAction(R.id.refresh, 0);
		// Refresh fetches the tree again, and the new folder sorts before "Sub".
		waitFor(() -> names(cloud).equals(asList("Cloud Drive", "Added", "Sub", "a.txt")));
		activity.onBackPressed();
		// Back first leaves the folder and keeps the activity open; at the root it finishes the
		// activity.
		assertEquals(asList("Docs"), names(cloud));
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rubbishBinTabShowsTheTrashRoot() throws Exception {
		MegaClient client = signIn();
		RemoteFS fs = client.list(ListType.CLOUD);
		String old = client.createFolder("Old", fs.getResourceTreeHandle()).getDescriptor().getH();
		client.moveResource(old, fs.getTrashTreeHandle());
		client.createFolder("Kept", fs.getResourceTreeHandle());
		FragmentTabsPager activity = Robolectric.buildActivity(FragmentTabsPager.class).setup().get();
		// Page 1 is the rubbish bin.
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		ListFragment trash = tab(activity, 1);
		waitFor(() -> names(trash).equals(asList("Old")));
		// The trash list reports itself as not the cloud list.
		assertFalse(((ResourceListFragment) trash).isCloud());
		// The moved folder is gone from the cloud tab, which shows only what remains.
		waitFor(() -> names(tab(activity, 0)).equals(asList("Kept")));
	}

	@Test
	public void signOutFromCloudAndSyncMenusEndsSessionAndOpensLogin() throws Exception {
		// Each pair is a page and a menu item that only that page's menu shows, proving the menu
		// belongs to that page.
		for (int[] page : new int[][] {{0, R.id.upload}, {2, R.id.syncNow}}) {
			// Signing in again each round, because sign-out clears the session.
			signIn();
			FragmentTabsPager activity = Robolectric.buildActivity(FragmentTabsPager.class).setup().get();
			activity.getSupportActionBar().setSelectedNavigationItem(page[0]);
			Menu menu = optionsMenu(activity);
			assertNotNull(menu.findItem(page[1]));
			menu.performIdentifierAction(R.id.signout, 0);
			assertTrue(activity.isFinishing());
			assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			// The session id and user key are set to empty strings, not removed.
			assertEquals("", prefs.getString("sid", null));
			assertEquals("", prefs.getString("userKey", null));
			// With the session cleared, a new LoginActivity stays open instead of finishing.
			assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
		}
	}
}
