/*
 * Wraps the list of SyncDirectory entries.
 */
package ba.makrosoft.mega.model;

import java.util.ArrayList;
import java.util.List;

public class SyncDirectoryList {

    private List<SyncDirectory> syncedDirectories;

    public List<SyncDirectory> getSyncedDirectories() {
        // The list is created on first read, so the getter never returns null, even after
        // setSyncedDirectories(null).
        if (syncedDirectories == null) {
            syncedDirectories = new ArrayList<>();
        }
        return syncedDirectories;
    }

    public void setSyncedDirectories(List<SyncDirectory> syncedDirectories) {
        this.syncedDirectories = syncedDirectories;
    }
}
