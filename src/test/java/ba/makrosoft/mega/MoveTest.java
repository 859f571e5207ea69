/*
 * Moves folder A into sibling folder B through FileManagerPopupActivity. Along the way it checks
 * that the popup refuses A's current parent as a target, and that A is hidden when the popup lists
 * the drive's folders.
 */
package ba.makrosoft.mega;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import ba.makrosoft.mega.ui.cloudresource.ListScreenTestBase;
import ba.makrosoft.mega.ui.cloudresource.ResourceListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MoveTest extends ListScreenTestBase {

	private ListView list;

	/**
	 * Looks up the row by its shown name and long-presses it at the row's adapter position.
	 */
	private void longPress(String name) {
		View v = rowOf(list, name);
		list.getOnItemLongClickListener().onItemLongClick(list, v, list.getPositionForView(v), 0);
	}

	@Test
	public void movesFolderRefusingItsOwnParent() throws Exception {
		final String a = client.createFolder("A", root).getDescriptor().getH();
		String b = client.createFolder("B", root).getDescriptor().getH();
		final ResourceListFragment f = open(0);
		select(f, "A");
		action(f, screen.getString(R.string.cd_menu_move));
		Intent request = shadowOf(screen).getNextStartedActivity();
		FileManagerPopupActivity popup = Robolectric.buildActivity(FileManagerPopupActivity.class, request).setup().get();
		list = (ListView) popup.findViewById(R.id.move_to_listView);
		// A already lies in the root, so choosing the cloud drive itself is refused with the
		// illegal-target title.
		longPress("Cloud Drive");
		assertEquals(popup.getString(R.string.rpb_illegal_target), title());
		View drive = rowOf(list, "Cloud Drive");
		// A normal click opens the drive so its folders can be chosen.
		list.performItemClick(drive, list.getPositionForView(drive), 0);
		assertEquals(2, list.getCount()); // the back row and B, not A itself
		longPress("B");
		assertEquals(popup.getString(R.string.rpb_move_to), title());
		press(AlertDialog.BUTTON_POSITIVE);
		// The popup's result is handed back to the list screen by hand, which then performs the
		// move.
		shadowOf(screen).receiveResult(request, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		waitFor(() -> position(f, "A") < 0);
		// The server's node for A must now name B as its parent.
		assertEquals(b, node(a).p);
	}
}
