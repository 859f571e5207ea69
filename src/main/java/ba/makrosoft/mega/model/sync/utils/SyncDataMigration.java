/*
 * Moves old sync records, kept as JSON in the default shared preferences, into DirectorySync and
 * FileSync rows saved through the two DAOs. The public migrate walks the stored SyncDirectory list
 * for the current user key. For each existing directory whose old folder record has a handle, it
 * saves a DirectorySync and records the folder through copyDirSync. The private migrate then
 * recurses through the tree, adding FileSync rows and raising the synced size. Old records are
 * looked up under the user key followed by the absolute path.
 */
package ba.makrosoft.mega.model.sync.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ba.makrosoft.mega.common.Utils;
import ba.makrosoft.mega.model.FileSyncData;
import ba.makrosoft.mega.model.FolderSyncData;
import ba.makrosoft.mega.model.SyncDirectory;
import ba.makrosoft.mega.model.SyncDirectoryList;
import ba.makrosoft.mega.model.sync.DirectorySync;
import ba.makrosoft.mega.model.sync.FileSync;
import ba.makrosoft.mega.model.sync.SourceType;
import ba.makrosoft.mega.model.sync.SyncType;
import ba.makrosoft.mega.sql.DirectorySyncDAO;
import ba.makrosoft.mega.sql.FileSyncDAO;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

public class SyncDataMigration {

    private static final String LOG_TAG = "SYNC_MIGRATION";

    private SharedPreferences preferences;

    private DirectorySyncDAO dirSyncDAO;

    private FileSyncDAO fileSyncDAO;

    private ObjectMapper mapper;

    /**
     * Read once at construction; it filters which old entries migrate and prefixes every old
     * record key.
     */
    private String userKey;

    private String userEmail;

    public SyncDataMigration(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        dirSyncDAO = new DirectorySyncDAO(context);
        fileSyncDAO = new FileSyncDAO(context);
        mapper = Utils.getJSONMapper();
        userKey = preferences.getString("userKey", "");
        userEmail = preferences.getString("email", "");
    }

    public void migrate() {
        Log.i(LOG_TAG, "Starting old sync data migration process...");
        SyncDirectoryList dirList = Utils.readSyncList(preferences);
        // getSyncedDirectories never returns null, so only a missing list needs its own check. The
        // finished flag is set only on this branch.
        if (dirList == null || dirList.getSyncedDirectories().isEmpty()) {
            markFinished(preferences);
            Log.i(LOG_TAG, "Old sync data migration process finished, there was nothing to migrate!");
        } else {
            for (SyncDirectory oldSync : dirList.getSyncedDirectories()) {
                // Entries of other users are skipped before removeSync, so they stay in the old
                // list.
                if (!userKey.equals(oldSync.getUserKey())) {
                    continue;
                }
                Log.i(LOG_TAG, "Migrating sync for dir: " + oldSync.getAbsolutePath());
                File syncedDir = new File(oldSync.getAbsolutePath());
                // A directory that no longer exists, has no readable old folder record, or whose
                // record has no handle falls through to removeSync and is dropped without being
                // migrated.
                if (syncedDir.exists()) {
                    FolderSyncData folderSyncData = getOldFolderSync(oldSync.getAbsolutePath());
                    if (folderSyncData != null) {
                        try {
                            if (folderSyncData.getMegaHandle() != null) {
                                DirectorySync dirSync = new DirectorySync();
                                // The new record takes the old remote parent handle, while the
                                // folder's own handle goes into its FileSync row and becomes the
                                // parent of its children.
                                dirSync.setHandle(oldSync.getRemoteParentHandle());
                                dirSync.setHighPriority(oldSync.getPriority());
                                dirSync.setName(syncedDir.getName());
                                dirSync.setSyncType(SyncType.TO_CLOUD);
                                dirSync.setUser(userEmail);
                                dirSync.setPath(syncedDir.getAbsolutePath());
                                // The total is set before any synced size so that the cap in
                                // setSyncedSize uses the real total.
                                dirSync.setTotalSize(Utils.getSize(syncedDir));
                                // Reassigned because the id of the saved record becomes the dirId
                                // of every FileSync row written below.
                                dirSync = dirSyncDAO.save(dirSync);
                                copyDirSync(folderSyncData, dirSync, oldSync.getRemoteParentHandle(), syncedDir);
                                migrate(syncedDir.getAbsolutePath(), dirSync, folderSyncData.getMegaHandle());
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Sync migration process failed for dir: " + oldSync.getAbsolutePath(), e);
                            // the old entry is kept when its migration failed
                            continue;
                        }
                    }
                }
                Utils.removeSync(syncedDir.getAbsolutePath(), preferences, Utils.getJSONMapper(), oldSync.getUserKey());
            }
            Log.i(LOG_TAG, "Sync migration finished!");
        }
    }

    private void migrate(String path, DirectorySync newSync, String parentHandle) {
        File file = new File(path);
        // Anything that is not a readable, existing directory is left alone, and the recursion
        // stops there.
        if (file.exists() && file.canRead() && file.isDirectory()) {
            // listFiles returns null for a directory it cannot list, which has nothing to carry
            // over.
            File[] children = file.listFiles();
            if (children == null) return;
            for (File child : children) {
                if (!child.canRead()) {
                    continue;
                }
                if (child.isFile()) {
                    FileSyncData oldSync = getOldFileSync(child.getAbsolutePath());
                    // Only files whose old record has synced equal to TRUE carry over; any other
                    // value skips the file.
                    if (oldSync != null && Boolean.TRUE.equals(oldSync.getSynced())) {
                        Log.i(LOG_TAG, "Migrating sync for file: " + oldSync.getAbsolutePath());
                        FileSync syncEntry = new FileSync();
                        syncEntry.setSourceType(SourceType.LOCAL);
                        syncEntry.setFileSize(oldSync.getFileSize());
                        syncEntry.setDirId(newSync.getId());
                        syncEntry.setPath(child.getAbsolutePath());
                        // Files keep the old record's date, while folders take the directory's
                        // current lastModified in copyDirSync.
                        syncEntry.setSyncedTs(oldSync.getFileDate());
                        syncEntry.setHandle(oldSync.getCurrentHandle());
                        syncEntry.setParentHandle(parentHandle);
                        fileSyncDAO.save(syncEntry);
                        // Running total, saved after each file and capped at the total: with a
                        // total of 1000, files of 600 and 500 leave 600 and then 1000.
                        newSync.setSyncedSize(newSync.getSyncedSize() + oldSync.getFileSize());
                        dirSyncDAO.update(newSync);
                    }
                } else if (child.isDirectory()) {
                    FolderSyncData oldFolderSync = getOldFolderSync(child.getAbsolutePath());
                    if (oldFolderSync != null) {
                        // The subfolder is recorded under the current parent handle, then its own
                        // handle becomes the parent for its contents. A subfolder with no old
                        // record is skipped along with everything inside it.
                        copyDirSync(oldFolderSync, newSync, parentHandle, child);
                        migrate(child.getAbsolutePath(), newSync, oldFolderSync.getMegaHandle());
                    }
                }
            }
        }
    }

    // old sync entries are stored in the preferences under user key + path
    private FileSyncData getOldFileSync(String path) {
        // JSON that fails to parse is printed and treated as no record.
        String rawSyncData = preferences.getString(userKey.concat(path), null);
        if (rawSyncData != null) {
            try {
                return mapper.readValue(rawSyncData, FileSyncData.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private FolderSyncData getOldFolderSync(String path) {
        String rawSyncData = preferences.getString(userKey.concat(path), null);
        if (rawSyncData != null) {
            try {
                return mapper.readValue(rawSyncData, FolderSyncData.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Writes one folder row for dir under the given parent handle; no file size is set.
     */
    private void copyDirSync(FolderSyncData oldSync, DirectorySync root, String parent, File dir) {
        FileSync sync = new FileSync();
        sync.setDirId(root.getId());
        sync.setHandle(oldSync.getMegaHandle());
        sync.setParentHandle(parent);
        sync.setSourceType(SourceType.LOCAL);
        sync.setSyncedTs(dir.lastModified());
        sync.setPath(dir.getAbsolutePath());
        fileSyncDAO.save(sync);
    }

    /**
     * commit writes the flag synchronously before returning.
     */
    public void markFinished(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("smdone", true);
        editor.commit();
    }
}
