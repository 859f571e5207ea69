package ba.makrosoft.mega.ui.cloudresource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.ListView;

import ba.makrosoft.mega.AppTestBase;
import ba.makrosoft.mega.R;
import ba.makrosoft.mega.common.client.MegaClient;
import ba.makrosoft.mega.model.ResourceTree;
import ba.makrosoft.mega.model.sync.DirectorySync;
import ba.makrosoft.mega.model.sync.FileSync;
import ba.makrosoft.mega.model.sync.SyncType;
import ba.makrosoft.mega.services.ServiceRunner;
import ba.makrosoft.mega.sql.DirectorySyncDAO;
import ba.makrosoft.mega.sql.FileSyncDAO;
import ba.makrosoft.mega.ui.FragmentTabsPager;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;

/**
 * Job 13: "Setup sync" on a cloud folder schedules FromCloudSyncService, which brings the folder's
 * files to the sync location.
 */
public class SetupSyncTest extends AppTestBase {

	@Test
	public void setupSyncBringsFolderToDevice() throws Exception {
		MegaClient client = signIn();
		ResourceTree photos = client.createFolder("Photos", rootOf(client));
		ResourceTree sub = client.createFolder("sub", photos.getDescriptor().getH());
		byte[] a = new byte[200000];
		new Random(1).nextBytes(a);
		File src = new File(app.getCacheDir(), "src");
		String ha = client.uploadFile(writeFile(src, "a.bin", a).getPath(), photos.getDescriptor().getH(), null, null).getF().get(0).getH();
		client.uploadFile(writeFile(src, "b.txt", "hello".getBytes()).getPath(), sub.getDescriptor().getH(), null, null);
		File loc = new File(app.getFilesDir(), "synced");
		prefs.edit().putString("sync_loc", loc.getPath()).commit();
		// an earlier sync whose folder was since deleted in the cloud must not stop this one
		DirectorySync gone = new DirectorySync();
		gone.setHandle("gone0000");
		gone.setName("Gone");
		gone.setPath(loc.getPath());
		gone.setSyncType(SyncType.FROM_CLOUD);
		gone.setUser(EMAIL);
		new DirectorySyncDAO(app).save(gone);

		FragmentTabsPager activity = Robolectric.buildActivity(FragmentTabsPager.class).setup().get();
		SherlockListFragment cloud = (SherlockListFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		ListView list = cloud.getListView();
		waitFor(() -> list.getAdapter().getCount() > 0);
		int row = 0;
		while (!"Photos".equals(((ResourceTree) list.getAdapter().getItem(row)).getResourceName())) {
			row++;
		}
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
		clickAction(cloud, 2);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ServiceRunner.runStartedServices();

		File dir = new File(loc, "Photos");
		assertArrayEquals(a, Files.readAllBytes(new File(dir, "a.bin").toPath()));
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(dir, "sub/b.txt").toPath()));
		DirectorySync sync = new DirectorySyncDAO(app).findByHandle(photos.getDescriptor().getH());
		assertEquals(SyncType.FROM_CLOUD, sync.getSyncType());
		assertEquals(Long.valueOf(200005), sync.getSyncedSize());
		FileSync fs = new FileSyncDAO(app).findByHandleAndDirId(ha, sync.getId());
		assertEquals(new File(dir, "a.bin").getAbsolutePath(), fs.getPath());
	}

	/**
	 * Clicks the fragment's action mode item at index (2 is "Setup sync") as the native menu does.
	 */
	public static void clickAction(Object fragment, int index) throws Exception {
		Field f = fragment.getClass().getDeclaredField("mMode");
		f.setAccessible(true);
		Menu menu = ((ActionMode) f.get(fragment)).getMenu();
		((android.view.MenuItem.OnMenuItemClickListener) menu.getItem(index)).onMenuItemClick(null);
	}
}
