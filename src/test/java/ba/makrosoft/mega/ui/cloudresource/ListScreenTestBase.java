package ba.makrosoft.mega.ui.cloudresource;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import ba.makrosoft.mega.AppTestBase;
import ba.makrosoft.mega.R;
import ba.makrosoft.mega.common.client.MegaClient;
import ba.makrosoft.mega.ui.FragmentTabsPager;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.ActionMode;
import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import stubserver.StubStorageServer.Node;

/**
 * Signs in, opens the main screen and works its lists as a user does: options menu, long-pressed
 * rows, action mode items and dialogs.
 */
public abstract class ListScreenTestBase extends AppTestBase {

	protected MegaClient client;
	protected String root;
	protected FragmentTabsPager screen;

	/**
	 * Runs before every test, so client and root are set before a subclass calls put or reads
	 * root.
	 */
	@Before
	public void signInFirst() throws Exception {
		client = signIn();
		root = rootOf(client);
	}

	/** Uploads a file straight through MegaClient and returns its handle. */
	protected String put(String parent, String name, byte[] data) throws Exception {
		// The file is written under the app's files dir in "src" and uploaded from there.
		File f = writeFile(new File(app.getFilesDir(), "src"), name, data);
		// Takes the handle of the first entry in the upload result's list.
		return client.uploadFile(f.getPath(), parent, null, app.getFilesDir().getPath()).getF().get(0).getH();
	}

	/** A small PNG image. */
	protected static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 300 by 200 pixels; PNG is lossless, so the quality of 100 is ignored.
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Null when no server node has that handle, which is how tests check that a delete reached the
	 * server.
	 */
	protected Node node(String handle) {
		for (Node n : server.nodes()) {
			if (n.h.equals(handle)) {
				return n;
			}
		}
		return null;
	}

	/** Opens the main screen on a tab: 0 cloud drive, 1 rubbish bin. */
	protected ResourceListFragment open(int tab) {
		// Each call builds a new activity and replaces screen, so menu() and tab() work on the
		// latest one.
		screen = Robolectric.buildActivity(FragmentTabsPager.class).setup().get();
		return tab(tab);
	}

	protected ResourceListFragment tab(int tab) {
		screen.getSupportActionBar().setSelectedNavigationItem(tab);
		// Idling lets the tab switch and the fragment attach finish before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		// This is the tag FragmentPagerAdapter gives its fragments, "android:switcher:" + pager id
		// + ":" + position, with the position equal to the tab index.
		return (ResourceListFragment) screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
	}

	/** Clicks an item of the options menu the shown tab builds. */
	protected void menu(int id) {
		// A fresh menu on each call, built and then prepared as the window does, so visibility set
		// while preparing counts.
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		// findItem gives null for an id the tab doesn't add, so such an id fails here.
		assertTrue(menu.findItem(id).isVisible());
		menu.performIdentifierAction(id, 0);
	}

	/**
	 * Gives -1 when no row has that name; row() waits until the result is 0 or more.
	 */
	protected static int position(ResourceListFragment f, String name) {
		for (int i = 0; i < f.mAdapter.getCount(); i++) {
			if (name.equals(f.mAdapter.getItem(i).getResourceName())) {
				return i;
			}
		}
		return -1;
	}

	/** Waits for the row named name and returns its view, laid out. */
	protected View row(final ResourceListFragment f, final String name) throws Exception {
		waitFor(() -> position(f, name) >= 0);
		// Idling 100 ms lets the list lay out its children before one is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView list = f.getListView();
		// Child indexes count from the first visible row, not from the adapter start.
		return list.getChildAt(position(f, name) - list.getFirstVisiblePosition());
	}

	/** Long-presses a row, which selects it and starts the action mode. */
	protected void select(ResourceListFragment f, String name) throws Exception {
		View v = row(f, name);
		ListView list = f.getListView();
		int p = position(f, name);
		list.getOnItemLongClickListener().onItemLongClick(list, v, p, list.getItemIdAtPosition(p));
	}

	/** The action mode's item of that title. */
	protected static MenuItem item(ResourceListFragment f, String title) throws Exception {
		// mMode is read by reflection; it stays null until a row was long-pressed, so call select
		// first.
		Field field = ResourceListFragment.class.getDeclaredField("mMode");
		field.setAccessible(true);
		// Unwrapped to the native menu, because action() casts its items to MenuItemImpl.
		Menu menu = ((MenuWrapper) ((ActionMode) field.get(f)).getMenu()).unwrap();
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no action " + title);
	}

	/** Clicks a visible item of the action mode by its title. */
	protected static void action(ResourceListFragment f, String title) throws Exception {
		MenuItem item = item(f, title);
		assertTrue(title, item.isVisible());
		((MenuItemImpl) item).invoke();
	}

	/** Scrolls a plain list to the row of that name and returns its view, laid out. */
	protected static View rowOf(ListView list, String name) {
		int i = 0;
		// The name must be in the list; the loop stops only on a match.
		while (!list.getItemAtPosition(i).toString().equals(name)) {
			i++;
		}
		// Scrolls the row into view, because getChildAt covers only visible rows.
		list.setSelection(i);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	protected NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	protected static AlertDialog dialog() {
		// The latest dialog shown anywhere, so after a refused answer this is the error dialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String title() {
		return String.valueOf(shadowOf(dialog()).getTitle());
	}

	/** Presses a button of the latest dialog. */
	protected static void press(int button) {
		dialog().getButton(button).performClick();
		// Idling runs whatever the click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text into the latest dialog's field and presses its OK button. */
	protected static void answer(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		// Works only for dialogs whose whole view is the EditText.
		press(AlertDialog.BUTTON_POSITIVE);
	}
}
