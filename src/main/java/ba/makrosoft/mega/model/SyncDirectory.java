/*
 * Bean for one synced local directory: its absolute path, the owning user key, the remote parent
 * handle and a priority flag.
 */
package ba.makrosoft.mega.model;

public class SyncDirectory {

    private String absolutePath;

    private String userKey;

    private String remoteParentHandle;

    private Boolean priority;

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getRemoteParentHandle() {
        return remoteParentHandle;
    }

    public void setRemoteParentHandle(String remoteParentHandle) {
        this.remoteParentHandle = remoteParentHandle;
    }

    public Boolean getPriority() {
        // A priority never set, or set to null, reads as false, so callers get true or false but
        // never null.
        return priority == null ? false : priority;
    }

    public void setPriority(Boolean priority) {
        this.priority = priority;
    }
}
