/*
 * Plain holder of one sync row with no logic of its own: each setter stores its argument and each
 * getter returns it. The two Long counters start at 0 rather than null, so a row not yet synced
 * reads as time 0 and size 0.
 */
package ba.makrosoft.mega.model.sync;

/**
 * A synced file or folder row: local path, remote handle and parent, synced time and size.
 */
public class FileSync {

	/**
	 * A primitive, so a row not yet given an id reads 0, never null.
	 */
	private long id;
	private String path;
	private String handle;
	private Long syncedTs = 0L;
	private Long fileSize = 0L;
	/**
	 * Boxed and unset by default, so it stays null until a setter fills it, as do parentHandle and
	 * sourceType.
	 */
	private Long dirId;
	private String parentHandle;
	private SourceType sourceType;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public Long getSyncedTs() {
		return syncedTs;
	}

	public void setSyncedTs(Long syncedTs) {
		this.syncedTs = syncedTs;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public Long getDirId() {
		return dirId;
	}

	public void setDirId(Long dirId) {
		this.dirId = dirId;
	}

	public String getParentHandle() {
		return parentHandle;
	}

	public void setParentHandle(String parentHandle) {
		this.parentHandle = parentHandle;
	}

	public SourceType getSourceType() {
		return sourceType;
	}

	public void setSourceType(SourceType sourceType) {
		this.sourceType = sourceType;
	}
}
