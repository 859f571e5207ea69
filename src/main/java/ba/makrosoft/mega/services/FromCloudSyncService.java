/*
 * Mirrors cloud folders chosen for downstream sync into local directories. doWakefulWork loads the
 * current user's FROM_CLOUD folder records, sorts them, checks the sync conditions and lists the
 * remote tree once. For each record still present remotely, it refreshes the record's total size
 * and walks the folder with sync. The walk creates local directories and downloads files that have
 * no FileSync record. It re-downloads known files when they changed remotely or vanished locally,
 * each case behind its own preference flag, and keeps the folder's synced byte count in step.
 * Names whose paths resolve outside the folder being written are skipped.
 */
package ba.makrosoft.mega.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.common.client.MegaClient;
import ba.makrosoft.mega.model.ListType;
import ba.makrosoft.mega.model.RemoteFS;
import ba.makrosoft.mega.model.ResourceTree;
import ba.makrosoft.mega.model.sync.DirectorySync;
import ba.makrosoft.mega.model.sync.FileSync;
import ba.makrosoft.mega.model.sync.SourceType;
import ba.makrosoft.mega.model.sync.SyncType;
import ba.makrosoft.mega.sql.DirectorySyncDAO;
import ba.makrosoft.mega.sql.FileSyncDAO;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Downstream sync service for MEGA (direction:
 * cloud -- > phone)
 * 
 *
 */
public class FromCloudSyncService extends WakefulIntentService {
	
	private static final String LOG_TAG = "SYNC_FROM_CLOUD";
	/**
	 * The DAOs, preferences, client and both flags are filled in doWakefulWork before sync reads
	 * them.
	 */
	private DirectorySyncDAO dirSyncDAO;
	private FileSyncDAO fileSyncDAO;
	private SharedPreferences preferences;
	private MegaClient client;
	/**
	 * Read from "monitor_fchanges", false by default.
	 */
	private Boolean resyncOnFileChange;
	/**
	 * Read from "sync_redownload_dltd", false by default.
	 */
	private Boolean redownloadDeletedFiles;

	public FromCloudSyncService() {
		super(LOG_TAG);
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		Log.i(LOG_TAG, "Starting downstream sync process...");
		dirSyncDAO = new DirectorySyncDAO(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Records are scoped to the stored email; an empty string is used when none is saved.
		List<DirectorySync> syncDirectories = dirSyncDAO.findByTypeAndUser(SyncType.FROM_CLOUD, preferences.getString("email", ""));
		if(!syncDirectories.isEmpty()) {
			// A DirectorySync instance serves as the comparator, so its compare method sets the
			// processing order.
			Collections.sort(syncDirectories, new DirectorySync());
			// Checked once here and again before every file in sync, so conditions that change
			// mid-run stop further downloads.
			if(Utils.proceedWithSync(preferences, this)) {
				client = MegaClient.getInstance(preferences);
				if(client != null) {
					fileSyncDAO = new FileSyncDAO(this);
					resyncOnFileChange = preferences.getBoolean("monitor_fchanges", false);
					redownloadDeletedFiles = preferences.getBoolean("sync_redownload_dltd", false);
					try {
						// One listing serves all records; getFlatResources maps handles to nodes.
						RemoteFS remoteFS = client.list(ListType.FORCE_DECRYPT);
						for(DirectorySync sync : syncDirectories) {
							// rt is null when the handle is no longer in the remote listing.
							ResourceTree rt = remoteFS.getFlatResources().get(sync.getHandle());
							if(rt != null) {
								// The total size is stored before the walk, so it reflects the
								// remote folder even if the walk later fails.
								sync.setTotalSize(Utils.getSize(rt));
								dirSyncDAO.update(sync);
								// For example, a name of "../x" under /sdcard/sync resolves to
								// /sdcard/x, fails this check and is skipped.
								if(isInside(new File(sync.getPath()), new File(sync.getPath(), rt.getResourceName()))) {
									sync(rt, sync.getPath() + "/" + rt.getResourceName(), sync);
								} else {
									Log.w(LOG_TAG, "Skipping resource with invalid name: " + rt.getResourceName());
								}
							}
						}
						Log.i(LOG_TAG, "Downstream sync finished...");
					} catch(Exception exc) {
						// An exception that escapes a folder walk ends the run for all remaining
						// records; file-level failures are caught inside sync.
						Log.e(LOG_TAG, "Downstream sync failure occured", exc);
					}
				}
			}
		}
	}

	/**
	 * Recursively writes one remote folder node into destination, using dirSync's id to find or
	 * store FileSync records and adding downloaded bytes to its synced size.
	 */
	private void sync(ResourceTree network, String destination, DirectorySync dirSync) throws Exception {
		File folder = new File(destination);
		// Missing parent directories are created as well.
		if(!folder.exists()) folder.mkdirs();
		for(ResourceTree child : network.getChildren()) {
			if(!child.isFile()) {
				if(isInside(folder, new File(folder, child.getResourceName()))) {
					sync(child, destination + "/" + child.getResourceName(), dirSync);
				} else {
					Log.w(LOG_TAG, "Skipping resource with invalid name: " + child.getResourceName());
				}
			} else {
				// When conditions fail, break ends only this folder's remaining children; the
				// calling level checks again before each of its own files.
				if(Utils.proceedWithSync(preferences, this)) {
					// Looked up by handle within this synced folder; null means the file was never
					// downloaded for it.
					FileSync fileSync = fileSyncDAO.findByHandleAndDirId(child.getDescriptor().getH(), dirSync.getId());
					try {
						if(!isInside(folder, new File(folder, child.getResourceName()))) {
							Log.w(LOG_TAG, "Skipping resource with invalid name: " + child.getResourceName());
							continue;
						}
						if(fileSync != null) {
							// Example: with resync on, a stored timestamp of 100 against a remote
							// 120 triggers a download; with both flags off, a known file is never
							// downloaded again.
							if((resyncOnFileChange && (fileSync.getSyncedTs() != child.getDescriptor().getTs().longValue() || fileSync.getFileSize() != child.getDescriptor().getS().longValue())) || (redownloadDeletedFiles && (!(new File(fileSync.getPath()).exists())))) {
								File download = client.downloadFile(child, null, destination);
								Long oldSize = fileSync.getFileSize();
								fileSync.setFileSize(child.getDescriptor().getS());
								fileSync.setSyncedTs(child.getDescriptor().getTs());
								fileSync.setPath(download.getAbsolutePath());
								fileSyncDAO.update(fileSync);
								// Old size out, new size in: a synced size of 500 with the file
								// going from 100 to 150 bytes becomes 550.
								dirSync.setSyncedSize(dirSync.getSyncedSize() - oldSize);
								dirSync.setSyncedSize(dirSync.getSyncedSize() + child.getDescriptor().getS());
								dirSyncDAO.update(dirSync);
							}
						} else {
							Log.i(LOG_TAG, String.format("Syncing resource %s from the cloud. Name: %s, size: %d", child.getDescriptor().getH(), child.getResourceName(), child.getDescriptor().getS()));
							// New file: downloaded, recorded as CLOUD sourced, and its size added
							// to the folder's synced total.
							File download = client.downloadFile(child, null, destination);
							FileSync newFS = new FileSync();
							newFS.setFileSize(child.getDescriptor().getS());
							newFS.setHandle(child.getDescriptor().getH());
							newFS.setParentHandle(child.getDescriptor().getP());
							newFS.setPath(download.getAbsolutePath());
							newFS.setSourceType(SourceType.CLOUD);
							newFS.setSyncedTs(child.getDescriptor().getTs());
							newFS.setDirId(dirSync.getId());
							fileSyncDAO.save(newFS);
							dirSync.setSyncedSize(dirSync.getSyncedSize() + child.getDescriptor().getS());
							dirSyncDAO.update(dirSync);
						}
					} catch(Exception exc) {
						// A failure on one file is logged and the walk goes on with the next
						// child.
						Log.e(LOG_TAG, "Failed to sync a resource", exc);
					}
				} else {
					Log.i(LOG_TAG, "Sync condtions are not met, aborting cloud sync process...");
					break;
				}
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links; appending the separator keeps /a/bc from
	 * counting as inside /a/b, and base itself does not count as inside.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

}
