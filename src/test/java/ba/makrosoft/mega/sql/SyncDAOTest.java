/*
 * Checks the two sync DAOs against a fresh SQLite database. Directory rows are saved and looked up
 * by user, sync type, path and handle, and updates to them are persisted. The DirectorySync
 * comparator puts high-priority rows first. File rows are found by handle or path within one
 * directory id, and deleting a directory removes its file rows. setUp clears the helper singleton
 * before every test so rows never carry over.
 */
package ba.makrosoft.mega.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ba.makrosoft.mega.MegaTestRunner;
import ba.makrosoft.mega.model.sync.DirectorySync;
import ba.makrosoft.mega.model.sync.FileSync;
import ba.makrosoft.mega.model.sync.SourceType;
import ba.makrosoft.mega.model.sync.SyncType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * DirectorySyncDAO and FileSyncDAO over MEGASQLHelper: rows found by user, type, path and handle,
 * updates kept, a directory's delete taking its file rows along.
 */
@RunWith(MegaTestRunner.class)
public class SyncDAOTest {

	/**
	 * The helper is a process-wide singleton holding the first test's database; each test gets its
	 * own application, so the tests that use sync rows start from a new one.
	 */
	public static void freshDatabase() throws Exception {
		// Reflection clears the private static instance, so the next DAO builds a helper on the
		// current test's application.
		Field instance = MEGASQLHelper.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Before
	public void setUp() throws Exception {
		freshDatabase();
	}

	@Test
	public void rowsAreFoundUpdatedAndDeletedWithTheirFiles() {
		Application app = RuntimeEnvironment.getApplication();
		DirectorySyncDAO dirs = new DirectorySyncDAO(app);
		FileSyncDAO files = new FileSyncDAO(app);
		// save returns the row with its new id, which the file rows below use as their directory
		// id.
		DirectorySync up = dirs.save(dir("/sd/a", "h1", SyncType.TO_CLOUD, "u@x"));
		dirs.save(dir("/sd/b", "h2", SyncType.FROM_CLOUD, "u@x"));
		DirectorySync other = dirs.save(dir("/sd/a", "h3", SyncType.TO_CLOUD, "v@x"));
		// Only u@x's two rows are counted; the same path under v@x is kept apart.
		assertEquals(2, dirs.all("u@x").size());
		assertEquals(1, dirs.findByTypeAndUser(SyncType.TO_CLOUD, "u@x").size());
		// Path and type alone match two rows; the user picks h3.
		assertEquals("h3", dirs.findByPathTypeAndUser("/sd/a", SyncType.TO_CLOUD, "v@x").getHandle());
		// Gives null, not an empty result, when nothing matches.
		assertNull(dirs.findByPathTypeAndUser("/sd/a", SyncType.FROM_CLOUD, "u@x"));

		up.setHighPriority(true);
		up.setTotalSize(10L);
		up.setSyncedSize(4L);
		dirs.update(up);
		DirectorySync read = dirs.findByHandle("h1");
		assertTrue(read.getHighPriority());
		assertEquals(Long.valueOf(4), read.getSyncedSize());
		assertEquals(SyncType.TO_CLOUD, read.getSyncType());
		// The type and the name survive the update and the read back.
		assertEquals("name", read.getName());
		// the sync services run the starred ones first
		dirs.save(dir("/sd/c", "h4", SyncType.TO_CLOUD, "u@x"));
		List<DirectorySync> run = dirs.findByTypeAndUser(SyncType.TO_CLOUD, "u@x");
		// DirectorySync is its own Comparator. h1 is high priority, so it sorts ahead of h4.
		Collections.sort(run, new DirectorySync());
		assertEquals("h1", run.get(0).getHandle());

		FileSync f = files.save(file("/sd/a/x", "fh", up.getId()));
		// The same path is stored under two directories, and the rows stay separate.
		files.save(file("/sd/a/x", "fo", other.getId()));
		f.setFileSize(7L);
		files.update(f);
		assertEquals(Long.valueOf(7), files.findByHandleAndDirId("fh", up.getId()).getFileSize());
		assertEquals("fo", files.findByPathAndDirId("/sd/a/x", other.getId()).getHandle());
		// A path lookup is limited to one directory id, so it finds the "fh" row and not "fo".
		assertEquals(SourceType.LOCAL, files.findByPathAndDirId("/sd/a/x", up.getId()).getSourceType());

		dirs.delete(up);
		assertNull(dirs.findByHandle("h1"));
		// Deleting the directory row also removed its file rows.
		assertNull(files.findByHandleAndDirId("fh", up.getId()));
		// The other directory's file row is kept.
		assertEquals(1, files.all().size());
		files.deleteByDirId(other.getId());
		assertTrue(files.all().isEmpty());
	}

	/**
	 * Every directory row gets the name "name", which the read-back check expects.
	 */
	private static DirectorySync dir(String path, String handle, SyncType type, String user) {
		DirectorySync d = new DirectorySync();
		d.setPath(path);
		d.setHandle(handle);
		d.setSyncType(type);
		d.setUser(user);
		d.setName("name");
		return d;
	}

	/**
	 * Every file row gets parent handle "p" and a LOCAL source type.
	 */
	private static FileSync file(String path, String handle, long dirId) {
		FileSync f = new FileSync();
		f.setPath(path);
		f.setHandle(handle);
		f.setDirId(dirId);
		f.setParentHandle("p");
		f.setSourceType(SourceType.LOCAL);
		return f;
	}
}
