/*
 * Checks that thumbnails are made as rows are shown. In the local file browser, showing an image
 * row writes a thumbnail to the cache. In the cloud list, showing an image row starts a single
 * thumbnail service that writes the thumbnail under its remote name. A second start right after
 * that makes nothing, matching the test name's limit of once per ten minutes.
 */
package ba.makrosoft.mega.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import ba.makrosoft.mega.LocalFileBrowserActivity;
import ba.makrosoft.mega.R;
import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.ui.cloudresource.ListScreenTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class ThumbnailTest extends ListScreenTestBase {

	@Test
	public void fileBrowserMakesLocalThumbs() throws Exception {
		File pic = writeFile(Environment.getExternalStorageDirectory(), "pic.png", png());
		LocalFileBrowserActivity browser = Robolectric.buildActivity(LocalFileBrowserActivity.class,
				new Intent(app, LocalFileBrowserActivity.class)).setup().get();
		ListView list = (ListView) browser.findViewById(R.id.fmu_list_view);
		// The browser opens on a list of storage roots; this enters external storage.
		list.performItemClick(rowOf(list, "Internal storage"), 0, 0);
		// Asking for the row makes the adapter build it, which is what starts the local thumbnail
		// work.
		rowOf(list, "pic.png");
		// The local thumbnail file is named by the source path's hash code followed by the file
		// name, and it is written in the background, hence the wait.
		waitFor(() -> new File(app.getCacheDir(), pic.getPath().hashCode() + "pic.png").isFile());
	}

	@Test
	public void listStartsRemoteThumbsAtMostOncePerTenMinutes() throws Exception {
		String h = put(root, "photo.png", png());
		row(open(0), "photo.png");
		File thumb = new File(app.getCacheDir(), Utils.getThumbName(h));
		assertFalse(thumb.exists());
		// Showing the row started exactly one service, and no thumbnail exists until it runs.
		assertEquals(1, ServiceRunner.runStartedServices());
		assertTrue(thumb.isFile());
		// The downloaded image is not left in the cache under its own name; only the thumbnail
		// stays.
		assertFalse(new File(app.getCacheDir(), "photo.png").exists());
		thumb.delete();
		app.startService(new Intent(app, RemoteThumbService.class));
		ServiceRunner.runStartedServices();
		// The second run comes soon after the first, so no thumbnail is remade.
		assertFalse(thumb.exists());
	}
}
