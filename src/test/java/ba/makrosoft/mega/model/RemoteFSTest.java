/*
 * Builds a small RemoteFS by hand and checks how it orders, indexes and walks its nodes. Sorting
 * puts folders before files, ignoring case. initFlatResources must run before handle lookups,
 * traversal, paths and search, since those go through the flat index. The slim copy keeps only
 * folders. findKey searches the share keys of every user. The second test shows that a node whose
 * attributes are not JSON still sorts and can still be found.
 */
package ba.makrosoft.mega.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ba.makrosoft.mega.MegaTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * The remote tree: sort order, lookups by handle, the way up to a root, paths and share keys.
 */
@RunWith(MegaTestRunner.class)
public class RemoteFSTest {

	@Test
	public void sortsFindsAndTraverses() {
		// Chain R → a (apps) → b (Books) → c (c.txt), plus three more nodes directly under R.
		ResourceTree a = node("a", "R", 1, "apps"), b = node("b", "a", 1, "Books"), c = node("c", "b", 0, "c.txt");
		ResourceTree z = node("z", "R", 0, "Zeta.txt"), y = node("y", "R", 0, "alpha.txt"), x = node("x", "R", 1, "Xtra");
		a.getChildren().add(b);
		b.getChildren().add(c);
		RemoteFS fs = new RemoteFS();
		fs.setResourceTreeHandle("R");
		fs.setTrashTreeHandle("T");
		fs.getResourceTree().addAll(Arrays.asList(z, x, y, a));
		RemoteFS.sortResourceTreeList(fs.getResourceTree());
		// Folders come first, then files. Ignoring case, "apps" comes before "Xtra" and
		// "alpha.txt" before "Zeta.txt"; a case-sensitive order would put the capitals first.
		assertEquals(Arrays.asList(a, x, y, z), fs.getResourceTree());

		fs.initFlatResources();
		// The flat index holds nested nodes too, not only the top level.
		assertSame(c, fs.getFlatResources().get("c"));
		// The root and trash handles map to the top-level lists themselves, not to single nodes.
		assertSame(fs.getResourceTree(), fs.get("R"));
		assertSame(fs.getTrashTree(), fs.get("T"));
		// The stack pops the nearest parent first and ends at the root handle.
		Stack<String> up = fs.getTraversalStack("c");
		assertEquals("b", up.pop());
		assertEquals("a", up.pop());
		assertEquals("R", up.pop());
		// The path is that of the node's folder, without the file name.
		assertEquals("/apps/Books", fs.getPath("c"));
		List<ResourceTree> found = fs.search("B");
		// Only the folder named Books matches "B".
		assertEquals(Collections.singletonList(b), found);
		List<ResourceTree> folders = fs.getSlimCopy().getResourceTree();
		assertEquals(Arrays.asList("apps", "Xtra"), Arrays.asList(folders.get(0).getResourceName(), folders.get(1).getResourceName()));
		// The copy keeps "apps" → "Books" but drops c.txt, because only folders survive.
		assertEquals(1, folders.get(0).getChildren().size());
		assertEquals(0, folders.get(0).getChildren().get(0).getChildren().size());

		// Share keys are mapped per user, then per share handle.
		fs.getSharedKeys().put("u1", Collections.singletonMap("s1", new byte[] {1}));
		fs.getSharedKeys().put("u2", Collections.singletonMap("s2", new byte[] {2}));
		// findKey searches every user's map, finding s2 under u2.
		assertArrayEquals(new byte[] {2}, RemoteFS.findKey(fs.getSharedKeys(), "s2"));
		assertNull(RemoteFS.findKey(fs.getSharedKeys(), "s3"));
	}

	@Test
	public void unparsableAttributesStillSortAndSearch() {
		ResourceTree bad = node("b", "R", 0, null), ok = node("o", "R", 0, "ok.txt");
		bad.setAttributes("not json");
		RemoteFS fs = new RemoteFS();
		fs.getResourceTree().addAll(Arrays.asList(bad, ok));
		RemoteFS.sortResourceTreeList(fs.getResourceTree());
		// The unparsable node sorts after the normal one.
		assertEquals(Arrays.asList(ok, bad), fs.getResourceTree());
		fs.initFlatResources();
		// The unparsable node can still be found by search, here by the text "unable", and ok.txt
		// does not match.
		assertEquals(Collections.singletonList(bad), fs.search("unable"));
	}

	/**
	 * Builds a node with handle, parent handle, type (1 is used for folders and 0 for files here)
	 * and name.
	 */
	private static ResourceTree node(String h, String p, int t, String name) {
		ResourceTree rt = new ResourceTree();
		rt.setDescriptor(new ResourceDescriptor());
		rt.getDescriptor().setH(h);
		rt.getDescriptor().setP(p);
		rt.getDescriptor().setT(t);
		rt.setResourceName(name);
		return rt;
	}
}
