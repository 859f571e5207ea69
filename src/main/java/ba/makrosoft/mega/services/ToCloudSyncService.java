/*
 * Uploads each local directory registered for cloud sync, keeping a database record per uploaded
 * file and folder so later runs can tell new, changed and cloud-deleted items apart. doWakefulWork
 * lists the remote tree once and then handles each directory in turn. For each one it calls
 * syncDir to find or create the directory's remote folder, then sync to walk its contents
 * recursively. Both methods share that one listing, plus the DAOs, client and preference flags
 * that doWakefulWork sets in fields at the start of the run.
 */
package ba.makrosoft.mega.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.common.client.MegaClient;
import ba.makrosoft.mega.model.CreateResourceNodeResponse;
import ba.makrosoft.mega.model.ListType;
import ba.makrosoft.mega.model.RemoteFS;
import ba.makrosoft.mega.model.ResourceDescriptor;
import ba.makrosoft.mega.model.ResourceTree;
import ba.makrosoft.mega.model.sync.DirectorySync;
import ba.makrosoft.mega.model.sync.FileSync;
import ba.makrosoft.mega.model.sync.SourceType;
import ba.makrosoft.mega.model.sync.SyncType;
import ba.makrosoft.mega.model.sync.utils.SyncDataMigration;
import ba.makrosoft.mega.sql.DirectorySyncDAO;
import ba.makrosoft.mega.sql.FileSyncDAO;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ToCloudSyncService extends WakefulIntentService {

	private static final String LOG_TAG = "SYNC_TO_CLOUD";
	private DirectorySyncDAO dirSyncDAO;
	private FileSyncDAO fileSyncDAO;
	private MegaClient client;
	/**
	 * These are read from preferences at the start of each run in doWakefulWork, and sync and
	 * syncDir depend on them being set.
	 */
	private Boolean resyncOnFileChange;
	private Boolean reuploadDeletedFiles;
	private SharedPreferences preferences;
	
	public ToCloudSyncService() {
		super(LOG_TAG);
	}
	
	@Override
	protected void doWakefulWork(Intent intent) {
		Log.i(LOG_TAG, "Starting upstream sync process...");
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		migrateOldSync();
		dirSyncDAO = new DirectorySyncDAO(this);
		List<DirectorySync> dirs = dirSyncDAO.findByTypeAndUser(SyncType.TO_CLOUD,
				preferences.getString("email", ""));
		if (!dirs.isEmpty() && Utils.proceedWithSync(preferences, this)) {
			client = MegaClient.getInstance(preferences);
			if (client != null) {
				fileSyncDAO = new FileSyncDAO(this);
				resyncOnFileChange = preferences.getBoolean("monitor_fchanges", false);
				reuploadDeletedFiles = preferences.getBoolean("sync_reupload_dltd", false);
				try {
					// The remote tree is listed once for the whole run, so every lookup sees the
					// remote state as it was when the run started.
					RemoteFS remote = client.list(ListType.FORCE_DECRYPT);
					// Order the synced directories using DirectorySync's comparator
					Collections.sort(dirs, new DirectorySync());
					for (DirectorySync sync : dirs) {
						String targetHandle = sync.getHandle();
						// An empty handle means the remote root, whose handle is then stored on
						// the record. A stored handle that is neither a listed node nor the root
						// means the target is gone, so the directory is skipped.
						if (sync.getHandle().isEmpty()) {
							targetHandle = remote.getResourceTreeHandle();
							sync.setHandle(targetHandle);
							dirSyncDAO.update(sync);
						} else if (!remote.getFlatResources().containsKey(targetHandle)
								&& !targetHandle.equals(remote.getResourceTreeHandle())) {
							continue;
						}
						File f = new File(sync.getPath());
						if (!f.exists()) {
							Log.w(LOG_TAG, "Synced dir " + sync.getName() + " does not exist anymore");
							continue;
						}
						// The local directory becomes a folder of the same name under the target.
						// A null result means that folder is gone and re-creation is off, so the
						// directory is skipped.
						ResourceTree parent = syncDir(targetHandle, f, sync, remote);
						if (parent != null) {
							sync.setTotalSize(Utils.getSize(f));
							dirSyncDAO.update(sync);
							sync(f, parent.getDescriptor().getH(), sync, remote);							
						}
					}
				} catch (Exception e) {
					// Any failure ends the run, leaving the remaining directories for the next
					// run.
					Log.e(LOG_TAG, "Local sync failure occured", e);
				}
				Log.i(LOG_TAG, "Upstream sync finished...");
			}
		}
	}
	
	private void sync(File file, String handle, DirectorySync syncDir, RemoteFS remote) throws Exception {
		if (file.isFile()) return;
		File[] files = file.listFiles();
		// A directory that cannot be listed gives null and has nothing to walk either.
		if (files == null) return;
		for (File f : files) {
			if (!f.canRead()) continue;
			// Returning here only leaves this level; each enclosing level checks again before its
			// next child.
			if (!Utils.proceedWithSync(preferences, this)) {
				return;
			}
			if (f.isFile()) {
				FileSync sync = fileSyncDAO.findByPathAndDirId(f.getAbsolutePath(), syncDir.getId());
				if (sync == null) {
					CreateResourceNodeResponse response = client.uploadFile(f.getAbsolutePath(), handle,
							null, getCacheDir().getAbsolutePath());
					ResourceDescriptor d = response.getF().get(0);
					sync = createInstance(f, syncDir.getId(), d.getH(), handle);
					fileSyncDAO.save(sync);
					syncDir.setSyncedSize(syncDir.getSyncedSize() + sync.getFileSize());
					dirSyncDAO.update(syncDir);
				} else {
					ResourceTree r = remote.getFlatResources().get(sync.getHandle()); 
					// Re-upload when the cloud copy is gone and re-uploading deleted files is on.
					// Also re-upload when the cloud copy still exists, change monitoring is on,
					// and the local size or modification time differs from the record.
					if ((reuploadDeletedFiles && r == null)
						|| (resyncOnFileChange
								&& r != null
								&& (sync.getFileSize() != f.length()
								    || sync.getSyncedTs() != f.lastModified()))) {
						CreateResourceNodeResponse response = client.uploadFile(f.getAbsolutePath(), handle,
								null, getCacheDir().getAbsolutePath());
						sync.setHandle(response.getF().get(0).getH());						
						Long oldSize = sync.getFileSize();
						sync.setFileSize(f.length());
						sync.setSyncedTs(f.lastModified());
						fileSyncDAO.update(sync);
						// The synced total is adjusted by the size change: a total of 1000, an old
						// size of 100 and a new length of 150 gives 900, then 1050.
						syncDir.setSyncedSize(syncDir.getSyncedSize() - oldSize);
						syncDir.setSyncedSize(syncDir.getSyncedSize() + sync.getFileSize());
						dirSyncDAO.update(syncDir);
						if (r != null) {
							// If the sync already existed, the original cloud file should also be deleted (sync overwrite)
							client.deleteResource(r.getDescriptor().getH());
						}
					}
				}
			} else if (f.isDirectory()) {
				ResourceTree r = syncDir(handle, f, syncDir, remote);
				if (r != null) {
					sync(f, r.getDescriptor().getH(), syncDir, remote);
				}
			}
		}
	}
	
	/**
	 * Returns the remote node for folder f. It is created under hostHandle when there is no
	 * record, taken from the listing when still present, and re-created when gone and re-uploading
	 * is on. Otherwise the result is null, which makes callers skip the whole subtree.
	 */
	private ResourceTree syncDir(String hostHandle, File f, DirectorySync syncDir, RemoteFS remote) throws Exception {
		ResourceTree ret = null;
		FileSync sync = fileSyncDAO.findByPathAndDirId(f.getAbsolutePath(), syncDir.getId());
		if (sync == null) {
			ret = client.createFolder(f.getName(), hostHandle);
			sync = createInstance(f, syncDir.getId(), ret.getDescriptor().getH(), hostHandle);
			fileSyncDAO.save(sync);					
		} else {
			ret = remote.getFlatResources().get(sync.getHandle());
			if (ret == null && reuploadDeletedFiles) {
				// A folder deleted in the cloud is re-created, 
				// as per user preference 
				ret  = client.createFolder(f.getName(), hostHandle);
				sync.setHandle(ret.getDescriptor().getH());
				sync.setSyncedTs(f.lastModified());
				fileSyncDAO.update(sync);
			}
		}
		return ret;
	}
	
	/**
	 * The size and modification time captured here are what later runs compare against to detect
	 * local changes.
	 */
	private FileSync createInstance(File f, Long dirId, String handle, String parentHandle) {
		FileSync ret = new FileSync();
		ret.setDirId(dirId);
		ret.setSourceType(SourceType.LOCAL);
		ret.setFileSize(f.length());
		ret.setHandle(handle);
		ret.setParentHandle(parentHandle);
		ret.setSyncedTs(f.lastModified());
		ret.setPath(f.getAbsolutePath());
		return ret;
	}
	
	/**
	 * The migration runs on every call until the smdone preference is true.
	 */
	private void migrateOldSync() {
		if (!Boolean.TRUE.equals(preferences.getBoolean("smdone", false))) {
			SyncDataMigration migrationUtil = new SyncDataMigration(this);
			migrationUtil.migrate();			
		}
	}
}
