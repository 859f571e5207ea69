/*
 * Runs uploads from the cloud list through the local file browser. browse opens the browser from
 * the Upload menu and enters storage. tick checks files and hands the browser's result back to the
 * list screen, because Robolectric does not pass activity results by itself. hold makes a real
 * long press so a folder can be offered for upload. The tests check what the browser hides, the
 * notifications, the bytes and tree on the server, thumbnails, cancelling one upload from its own
 * notification, and failure when the target folder was deleted.
 */
package ba.makrosoft.mega.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import ba.makrosoft.mega.LocalFileBrowserActivity;
import ba.makrosoft.mega.R;
import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.ui.cloudresource.ListScreenTestBase;
import ba.makrosoft.mega.ui.cloudresource.ResourceListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

public class UploadTest extends ListScreenTestBase {

	/**
	 * The intent the list screen started the browser with; its result is delivered back against
	 * this same intent.
	 */
	private Intent request;
	private LocalFileBrowserActivity browser;
	private ListView list;

	/** Upload menu, then the file browser opened on the storage root's contents. */
	private void browse() throws Exception {
		menu(R.id.upload);
		request = shadowOf(screen).getNextStartedActivity();
		browser = Robolectric.buildActivity(LocalFileBrowserActivity.class, request).setup().get();
		list = (ListView) browser.findViewById(R.id.fmu_list_view);
		View storage = rowOf(list, "Internal storage");
		// The click uses the row's real position so the adapter opens the right entry.
		list.performItemClick(storage, list.getPositionForView(storage), 0);
	}

	/** Ticks files, presses Upload and hands the browser's result to the list. */
	private void tick(String... names) {
		for (String name : names) {
			// The row's check box is clicked, not the row, so the file is marked rather than
			// opened.
			rowOf(list, name).findViewById(R.id.check).performClick();
		}
		browser.findViewById(R.id.fmu_upload_btn).performClick();
		// Delivers the browser's result code and intent to the list screen's result handler.
		shadowOf(screen).receiveResult(request, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
	}

	/** Long-presses a row with a finger: down, held past the long-press timeout, up. */
	private void hold(View row) {
		// Touches 10 px into the row, at half its height, so the press lands on that row.
		float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moving the clock 200 ms past the long-press timeout lets the pending long-press check
		// fire while the finger is down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		// The up event keeps the down time of the same gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private byte[] bytes(int size) {
		byte[] b = new byte[size];
		// Seeded by the size, so equal sizes give equal bytes.
		new Random(size).nextBytes(b);
		return b;
	}

	@Test
	public void uploadsFilesAndFolder() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		// 1 MiB + 1000 bytes spans several growing chunks and ends in a partial block.
		byte[] big = bytes(1024 * 1024 + 1000), small = bytes(10), inner = bytes(20);
		writeFile(storage, "big.bin", big);
		writeFile(storage, "small.txt", small);
		writeFile(new File(storage, "album"), "inner.dat", inner);
		// .secret, void.txt, empty.txt and .hidden are all entries the browser or the folder
		// upload must leave out.
		writeFile(new File(storage, "album"), ".secret", inner);
		writeFile(new File(storage, "album"), "void.txt", new byte[0]);
		writeFile(storage, "empty.txt", new byte[0]);
		new File(storage, ".hidden").mkdirs();
		byte[] png = png();
		writeFile(storage, "pic.png", png);
		open(0);
		browse();
		for (int i = 0; i < list.getCount(); i++) {
			// Empty files and hidden entries are not offered.
			assertFalse(Arrays.asList("empty.txt", ".hidden").contains(list.getItemAtPosition(i).toString()));
		}
		tick("big.bin", "small.txt", "pic.png");
		// Each ticked file gets an "Uploading" notification before any service has run.
		assertEquals(3, shadowOf(notifications()).size());
		for (Notification n : shadowOf(notifications()).getAllNotifications()) {
			assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("Uploading "));
			// Until an upload finishes, tapping its notification sends the cancel action.
			assertEquals("a_cancel_u", shadowOf(n.contentIntent).getSavedIntent().getAction());
		}
		browse();
		ListAdapter shown = list.getAdapter();
		// A long press on a folder offers it for upload in a dialog.
		hold(rowOf(list, "album"));
		// the long press is consumed: the folder is offered, not opened behind the dialog
		assertSame(shown, list.getAdapter());
		press(AlertDialog.BUTTON_POSITIVE);
		shadowOf(screen).receiveResult(request, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		// Three single-file uploads plus one for the folder.
		assertEquals(4, ServiceRunner.runStartedServices());
		for (Notification n : shadowOf(notifications()).getAllNotifications()) {
			assertEquals(screen.getString(R.string.noti_upload_finished), n.extras.getString(Notification.EXTRA_TEXT));
			// After finishing, each notification opens something an installed activity can handle.
			assertNotNull(shadowOf(n.contentIntent).getSavedIntent().resolveActivityInfo(app.getPackageManager(), 0));
		}

		assertArrayEquals(big, server.plainBytesOf(server.handleOf("big.bin")));
		assertArrayEquals(small, server.plainBytesOf(server.handleOf("small.txt")));
		assertArrayEquals(inner, server.plainBytesOf(server.handleOf("inner.dat")));
		// The folder is recreated on the server with its file inside it, directly under the root.
		assertEquals(server.handleOf("album"), node(server.handleOf("inner.dat")).p);
		assertEquals(root, node(server.handleOf("album")).p);
		// Inside the folder, hidden and empty files are skipped as well.
		assertNull(server.handleOf(".secret"));
		assertNull(server.handleOf("void.txt"));
		String pic = server.handleOf("pic.png");
		assertArrayEquals(png, server.plainBytesOf(pic));
		// Uploading an image also leaves its thumbnail in the cache under the new handle.
		assertTrue(new File(app.getCacheDir(), Utils.getThumbName(pic)).isFile());
	}

	@Test
	public void cancelFromItsOwnNotificationOnlyStopsUpload() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		// 3 MiB needs several chunks, so the upload is still running when it is cancelled.
		writeFile(storage, "big.bin", bytes(3 * 1024 * 1024));
		writeFile(storage, "next.bin", bytes(10));
		open(0);
		browse();
		tick("big.bin", "next.bin");
		final Intent work = shadowOf(app).getNextStartedService();
		// peekNextStartedService reads the second intent without taking it, so both notification
		// ids are known.
		int own = work.getIntExtra("noti_id", 0), next = shadowOf(app).peekNextStartedService().getIntExtra("noti_id", 0);
		final WakefulIntentService service = Robolectric.buildService(UploadService.class, work).create().get();
		// The upload runs on its own thread so this thread can send cancels while it waits on the
		// server.
		Thread worker = new Thread(() -> service.onHandleIntent(work));
		// The stand-in answers nothing while its lock is held, so the cancel comes before any chunk.
		synchronized (server) {
			worker.start();
			// A registered cancel receiver shows the upload has started and is listening.
			waitFor(() -> shadowOf(app).hasReceiverForIntent(new Intent("a_cancel_u")));
			// Cancelling the other, not yet started upload must leave this upload's notification
			// in place.
			shadowOf(notifications()).getNotification(next).contentIntent.send();
			shadowOf(Looper.getMainLooper()).idle();
			assertNotNull(shadowOf(notifications()).getNotification(own));
			shadowOf(notifications()).getNotification(own).contentIntent.send();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The join is capped at 20 s so a hung upload fails the test instead of blocking it.
		worker.join(20000);
		assertFalse(worker.isAlive());
		// The cancelled upload removes its own notification.
		assertNull(shadowOf(notifications()).getNotification(own));
		// Three nodes, the same count the failure test ends with, so the cancelled upload added no
		// file node.
		assertEquals(3, server.nodes().size());
	}

	@Test
	public void showsFailureWhenTargetFolderIsGone() throws Exception {
		String gone = client.createFolder("Gone", root).getDescriptor().getH();
		writeFile(Environment.getExternalStorageDirectory(), "small.txt", bytes(10));
		ResourceListFragment f = open(0);
		// Entering the folder makes it the upload target.
		f.getListView().performItemClick(row(f, "Gone"), position(f, "Gone"), 0);
		// Deleted on the server while the list still shows it as the current folder.
		client.deleteResource(gone);
		browse();
		tick("small.txt");
		ServiceRunner.runStartedServices();
		assertEquals(screen.getString(R.string.noti_upload_failed), shadowOf(notifications()).getAllNotifications().get(0).tickerText);
		// The failed upload left no node behind.
		assertEquals(3, server.nodes().size());
	}
}
