/*
 * Record of one synced directory: owner, remote handle, local path, name, direction, priority and
 * byte counts. The size setters check their values, and the comparator orders only by the priority
 * flag.
 */
package ba.makrosoft.mega.model.sync;

import java.util.Comparator;

public class DirectorySync implements Comparator<DirectorySync> {

    private long id;

    private String user;

    private String handle;

    private String path;

    private String name;

    private SyncType syncType;

    /**
     * Starts as false rather than null, so a fresh record sorts as not starred instead of falling
     * into the null case.
     */
    private Boolean highPriority = false;

    private Long totalSize = 0L;

    private Long syncedSize = 0L;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public SyncType getSyncType() {
        return syncType;
    }

    public void setSyncType(SyncType syncType) {
        this.syncType = syncType;
    }

    public Boolean getHighPriority() {
        return highPriority;
    }

    public void setHighPriority(Boolean highPriority) {
        this.highPriority = highPriority;
    }

    public Long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(Long totalSize) {
        // Null or negative totals are ignored and the previous value stays; for example,
        // setTotalSize(-5) keeps 0 on a fresh record.
        if (totalSize != null && totalSize >= 0) {
            this.totalSize = totalSize;
        }
    }

    public Long getSyncedSize() {
        return syncedSize;
    }

    public void setSyncedSize(Long syncedSize) {
        if (syncedSize != null && syncedSize >= 0) {
            // The cap uses the total as it stands at this call, so set the total first: with a
            // total of 100, setSyncedSize(150) stores 100. A smaller total set later does not
            // shrink a synced size already stored.
            if (syncedSize > totalSize) {
                this.syncedSize = totalSize;
            } else {
                this.syncedSize = syncedSize;
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Orders only by highPriority, starred first: true sorts before false, and a non-null value
     * before a null one. Everything else compares as 0.
     */
    @Override
    public int compare(DirectorySync lhs, DirectorySync rhs) {
        int result = 0;
        // When both flags are null the result stays 0.
        if (lhs.getHighPriority() != null || rhs.getHighPriority() != null) {
            if (lhs.getHighPriority() != null && rhs.getHighPriority() == null) {
                result = -1;
            } else if (lhs.getHighPriority() == null && rhs.getHighPriority() != null) {
                result = 1;
            } else if (lhs.getHighPriority() != null && rhs.getHighPriority() != null){
                // The arguments are swapped so true sorts first: with lhs true and rhs false this
                // is Boolean.FALSE.compareTo(true), which is -1.
                result = rhs.getHighPriority().compareTo(lhs.getHighPriority());
            }
        }
        return result;
    }
}
