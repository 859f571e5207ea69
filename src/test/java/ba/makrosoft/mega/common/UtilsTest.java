/*
 * Checks the helpers in Utils that turn raw values into what the app shows or needs: size strings,
 * percentages, download-link checks and splitting, thumbnail kinds by file extension, and path
 * joining and trimming. The second test builds a small remote tree from type and size descriptors,
 * and a temporary local folder, then checks item counts and byte totals for both. Each test stands
 * alone; the only state shared is the JUnit temporary folder, which is made fresh per test.
 */
package ba.makrosoft.mega.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ba.makrosoft.mega.MegaTestRunner;
import ba.makrosoft.mega.model.DownloadDescription;
import ba.makrosoft.mega.model.DownloadInfo;
import ba.makrosoft.mega.model.ResourceDescriptor;
import ba.makrosoft.mega.model.ResourceTree;
import ba.makrosoft.mega.model.ThumbType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Sizes and counts shown in dialogs and sync progress, download links, thumbnail kinds and paths.
 */
@RunWith(MegaTestRunner.class)
public class UtilsTest {

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so local-folder sizes
	 * start from an empty directory.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sizesLinksThumbKindsAndPaths() {
		// A null size is shown as zero bytes rather than failing.
		assertEquals("0 B", Utils.parseSize(null));
		assertEquals("1023 B", Utils.parseSize(1023L));
		// 1024 is the first value that moves up a unit, so the divisor is 1024 and not 1000.
		assertEquals("1.0 KB", Utils.parseSize(1024L));
		// 2047 / 1024 = 1.999, shown as 1.9, so the fraction is cut off rather than rounded.
		assertEquals("1.9 KB", Utils.parseSize(2047L));
		assertEquals("1.0 MB", Utils.parseSize(1024L * 1024));
		assertEquals("2.0 GB", Utils.parseSize(2048L * 1024 * 1024));
		// The second argument is the part and the first is the whole: 1 of 3 gives 33.3%, with one
		// decimal place.
		assertEquals("33.3%", Utils.getPercentageString(3L, 1L));
		// A whole of zero counts as complete, 100%, with no decimal and no division by zero.
		assertEquals("100%", Utils.getPercentageString(0L, 0L));

		String key = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
		// A valid link is the mega.co.nz host, then "#!", an eight-character handle, "!" and the
		// key.
		String link = "https://mega.co.nz/#!abcd1234!" + key;
		assertTrue(Utils.validateDownloadLink(link));
		// A seven-character handle is rejected.
		assertFalse(Utils.validateDownloadLink("https://mega.co.nz/#!abcd123!" + key));
		// Removing 8 characters from the key makes the link invalid, so the key length is checked.
		assertFalse(Utils.validateDownloadLink("https://mega.co.nz/#!abcd1234!" + key.substring(8)));
		// Any other host is rejected, even when the handle and key are well formed.
		assertFalse(Utils.validateDownloadLink("https://example.com/#!abcd1234!" + key));
		assertFalse(Utils.validateDownloadLink("https://mega.co.nz/#!abcd1234"));
		// parseDownloadLink splits the valid link back into the handle and the key exactly as they
		// were written.
		DownloadInfo info = Utils.parseDownloadLink(link);
		assertEquals("abcd1234", info.getHandle());
		assertEquals(key, info.getKey());

		// Extensions are matched without regard to case: ".JPG" counts as an image.
		assertEquals(ThumbType.IMAGE, Utils.getThumbType("Photo.JPG"));
		assertEquals(ThumbType.VIDEO, Utils.getThumbType("clip.mp4"));
		assertEquals(ThumbType.NONE, Utils.getThumbType("notes.txt"));
		// A name without an extension gets no thumbnail.
		assertEquals(ThumbType.NONE, Utils.getThumbType("README"));
		assertTrue(Utils.isText("Main.JAVA"));
		// removeNode drops the last path segment; at the top level it leaves "/" and not an empty
		// string.
		assertEquals("/a", Utils.removeNode("/a/b"));
		assertEquals("/", Utils.removeNode("/a"));
		assertEquals("/a/b", Utils.addNode("/a", "b"));
		// Adding to the root gives no double slash.
		assertEquals("/a", Utils.addNode("/", "a"));
	}

	@Test
	public void countsAndSizesOfRemoteTreesAndLocalFolders() throws Exception {
		// Type 1 marks a folder with no size of its own and type 0 a file. This tree is folder →
		// {10, 20, sub → {5}}.
		ResourceTree folder = node(1, null), sub = node(1, null);
		folder.getChildren().addAll(Arrays.asList(node(0, 10L), node(0, 20L), sub));
		sub.getChildren().add(node(0, 5L));
		// Four nodes below the folder: three direct children and the file inside sub. The folder
		// itself is not counted.
		assertEquals(Integer.valueOf(4), Utils.getCount(folder));
		// Only file sizes are summed: 10 + 20 + 5 = 35.
		assertEquals(Long.valueOf(35), Utils.getSize(folder));
		DownloadDescription d = Utils.getDownloadDescription(Arrays.asList(folder, node(0, 7L)));
		// The folder's 4 plus the loose 7-byte file gives 5, and 35 + 7 gives 42 bytes.
		assertEquals(Integer.valueOf(5), d.getItemCount());
		assertEquals(Long.valueOf(42), d.getItemsSize());

		File dir = tmp.newFolder("dir");
		write(new File(dir, "a"), 3);
		write(new File(dir, ".hidden"), 5);
		write(new File(dir, "sub/b"), 4);
		// Both the dot-file and everything under the dot-folder must be left out of the totals
		// below.
		write(new File(dir, ".h/c"), 6);
		DownloadDescription u = Utils.getUploadDescription(dir.getPath());
		// Only "a" and "sub/b" count, giving 2 items and 3 + 4 = 7 bytes. The sub folder is not an
		// item of its own.
		assertEquals(Integer.valueOf(2), u.getItemCount());
		assertEquals(Long.valueOf(7), u.getItemsSize());
		assertEquals(Long.valueOf(7), Utils.getSize(dir));
	}

	/**
	 * Builds a bare tree node whose descriptor carries only a type and a size, which is all the
	 * count and size helpers read here.
	 */
	private static ResourceTree node(int type, Long size) {
		ResourceTree rt = new ResourceTree();
		rt.setDescriptor(new ResourceDescriptor());
		rt.getDescriptor().setT(type);
		rt.getDescriptor().setS(size);
		return rt;
	}

	private static void write(File f, int length) throws Exception {
		// Creates missing parent folders such as "sub" and ".h" before the file is opened.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[length]);
		out.close();
	}
}
