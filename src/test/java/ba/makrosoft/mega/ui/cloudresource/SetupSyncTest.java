/*
 * Checks that the "Setup sync" action on a cloud folder, once its alarm fires, copies the folder
 * tree to the sync location and records it. The test builds Photos with a 200000-byte file and a
 * subfolder holding "hello", and points sync_loc under the app's files. It also saves a FROM_CLOUD
 * record for a handle that is not on the server, then triggers the action. The alarm is fired by
 * hand and the started services run on the test thread, after which the files on disk and the
 * DirectorySync and FileSync rows are compared.
 */
package ba.makrosoft.mega.ui.cloudresource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import ba.makrosoft.mega.model.ResourceTree;
import ba.makrosoft.mega.model.sync.DirectorySync;
import ba.makrosoft.mega.model.sync.FileSync;
import ba.makrosoft.mega.model.sync.SyncType;
import ba.makrosoft.mega.services.ServiceRunner;
import ba.makrosoft.mega.sql.DirectorySyncDAO;
import ba.makrosoft.mega.sql.FileSyncDAO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * Job 13: "Setup sync" on a cloud folder schedules FromCloudSyncService, which brings the folder's
 * files to the sync location.
 */
public class SetupSyncTest extends ListScreenTestBase {

	@Test
	public void setupSyncBringsFolderToDevice() throws Exception {
		ResourceTree photos = client.createFolder("Photos", root);
		ResourceTree sub = client.createFolder("sub", photos.getDescriptor().getH());
		byte[] a = new byte[200000];
		// A fixed seed makes the 200000 bytes the same on every run.
		new Random(1).nextBytes(a);
		String ha = put(photos.getDescriptor().getH(), "a.bin", a);
		put(sub.getDescriptor().getH(), "b.txt", "hello".getBytes());
		File loc = new File(app.getFilesDir(), "synced");
		// commit() stores sync_loc synchronously, before the screen or the service reads it.
		prefs.edit().putString("sync_loc", loc.getPath()).commit();
		// an earlier sync whose folder was since deleted in the cloud must not stop this one
		DirectorySync gone = new DirectorySync();
		// No node with this handle was created on the server, so this record names a folder the
		// cloud does not have.
		gone.setHandle("gone0000");
		gone.setName("Gone");
		gone.setPath(loc.getPath());
		gone.setSyncType(SyncType.FROM_CLOUD);
		gone.setUser(EMAIL);
		new DirectorySyncDAO(app).save(gone);

		ResourceListFragment cloud = open(0);
		select(cloud, "Photos");
		action(cloud, "Setup sync");

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Firing the next scheduled alarm sends its pending intent, which starts the sync service;
		// runStartedServices then runs that service to the end.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ServiceRunner.runStartedServices();

		File dir = new File(loc, "Photos");
		assertArrayEquals(a, Files.readAllBytes(new File(dir, "a.bin").toPath()));
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(dir, "sub/b.txt").toPath()));
		DirectorySync sync = new DirectorySyncDAO(app).findByHandle(photos.getDescriptor().getH());
		assertEquals(SyncType.FROM_CLOUD, sync.getSyncType());
		// 200000 bytes of a.bin plus 5 bytes of "hello" give 200005, so files in subfolders count
		// toward the folder's synced size.
		assertEquals(Long.valueOf(200005), sync.getSyncedSize());
		FileSync fs = new FileSyncDAO(app).findByHandleAndDirId(ha, sync.getId());
		// The file record is found by cloud handle together with the directory sync's id, and it
		// keeps the absolute local path of the copy.
		assertEquals(new File(dir, "a.bin").getAbsolutePath(), fs.getPath());
	}
}
