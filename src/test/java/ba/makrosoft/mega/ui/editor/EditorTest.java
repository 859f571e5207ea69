/*
 * Follows an edit of a text file from the list's Edit action through EditorActivity and back to
 * the list. The intent the list starts is used to build the editor, whose text is replaced and
 * saved. The editor's result is handed back to the main screen by hand. The server must then hold
 * a new node under the same name with the new text, the old node must be gone, and the list must
 * show the new handle.
 */
package ba.makrosoft.mega.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import ba.makrosoft.mega.R;
import ba.makrosoft.mega.model.ResourceTree;
import ba.makrosoft.mega.ui.cloudresource.ListScreenTestBase;
import ba.makrosoft.mega.ui.cloudresource.ResourceListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EditorTest extends ListScreenTestBase {

	@Test
	public void savesEditedTextAndListReloads() throws Exception {
		String old = put(root, "notes.txt", "old text".getBytes("UTF-8"));
		final ResourceListFragment f = open(0);
		select(f, "notes.txt");
		action(f, "Edit");
		Intent request = shadowOf(screen).getNextStartedActivity();
		// Building the editor from the intent the list started makes it open that same file.
		final EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, request).setup().get();
		final EditText text = (EditText) editor.findViewById(R.id.editor_text);
		// The file content loads in the background, so the test waits until the old text is shown.
		waitFor(() -> "old text".equals(text.getText().toString()));
		text.setText("new text");
		editor.findViewById(R.id.editor_save).performClick();
		waitFor(() -> editor.isFinishing());
		// The editor's result code and intent are delivered to the main screen by hand, so the
		// list reacts to the save and reloads.
		shadowOf(screen).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		final String now = server.handleOf("notes.txt");
		assertEquals("new text", new String(server.plainBytesOf(now), "UTF-8"));
		// Saving replaces the file with a new node, so the old handle is gone and the name maps to
		// a different handle.
		assertNull(node(old));
		waitFor(() -> position(f, "notes.txt") >= 0
				&& now.equals(((ResourceTree) f.getListAdapter().getItem(position(f, "notes.txt"))).getDescriptor().getH()));
	}
}
