/*
 * Records a local file's absolute path, its current handle, a synced flag, and the modification
 * time and size captured for it. checkSynchronized can compare the captured values with the file
 * on disk.
 */
package ba.makrosoft.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;

public class FileSyncData {

	private String absolutePath;
	private String currentHandle;
	private Boolean synced = false;
	private Long fileDate;
	private Long fileSize;
	
	public String getAbsolutePath() {
		return absolutePath;
	}
	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}
	public Boolean getSynced() {
		return synced;
	}
	
	public void setSynced(Boolean synced) {
		this.synced = synced;
	}

	public Long getFileDate() {
		return fileDate;
	}
	
	public void setFileDate(Long fileDate) {
		this.fileDate = fileDate;
	}
	
	public Long getFileSize() {
		return fileSize;
	}
	
	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public String getCurrentHandle() {
		return currentHandle;
	}

	public void setCurrentHandle(String currentHandle) {
		this.currentHandle = currentHandle;
	}

	/**
	 * With monitoring off, returns the stored synced flag. With it on, an unsynced entry gives
	 * false. A synced entry gives true only if File.lastModified equals fileDate and File.length
	 * equals fileSize; for example, a file that grew from 100 to 120 bytes reads as not
	 * synchronized. Any exception is printed and counted as synchronized.
	 */
	@JsonIgnore
	public boolean checkSynchronized(Boolean monitorFileChanges) {
		boolean result = false;
		if (!monitorFileChanges)
			result = synced;
		else {
			try {
				if (synced) {
					File file = new File(absolutePath);
					if(file.lastModified() == fileDate && file.length() == fileSize)
						result = true;
				}
				else result = false;
			}catch(Exception ex){
				ex.printStackTrace();
				result = true;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "FileSyncData [absolutePath=" + absolutePath + ", synced=" + synced + "]";
	}
}
