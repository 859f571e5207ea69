/*
 * Models a local folder in a sync tree: its path, handle and synced flag, plus child files and
 * child folders. The children are held in lists, and two maps keyed by absolute path index those
 * lists for lookup. The maps are built lazily from the lists on the first lookup, and addFile and
 * addDir keep both sides updated afterwards. The class annotation keeps all four collections out
 * of Jackson serialization, so only path, handle and flag are written.
 */
package ba.makrosoft.mega.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(value = {"flatFiles", "flatDirs", "files", "directories"})
public class FolderSyncData {

	private String absolutePath;
	private String megaHandle;
	private List<FileSyncData> files;
	private List<FolderSyncData> directories;
	private Map<String, FileSyncData> flatFiles;
	private Map<String, FolderSyncData> flatDirs;
	private Boolean synced = false;

	@JsonIgnore
	public FileSyncData getFile(String path) {
		if (flatFiles == null) {
			flatFiles = new HashMap<String, FileSyncData>();
			for (FileSyncData fsd : getFiles())
				flatFiles.put(fsd.getAbsolutePath(), fsd);
		}
		return flatFiles.get(path);
	}

	@JsonIgnore
	public FolderSyncData getDir(String path) {
		if (flatDirs == null) {
			flatDirs = new HashMap<String, FolderSyncData>();
			for (FolderSyncData fsd : getDirectories())
				flatDirs.put(fsd.getAbsolutePath(), fsd);
		}
		return flatDirs.get(path);
	}

	@JsonIgnore
	public void addFile(FileSyncData file) {
		// The list is updated first. getFile(null) only forces flatFiles to exist before the put,
		// and its lookup result is discarded.
		getFiles().add(file);
		getFile(null);
		flatFiles.put(file.getAbsolutePath(), file);
	}

	@JsonIgnore
	public void addDir(FolderSyncData dir) {
		getDirectories().add(dir);
		// Like addFile, getDir(null) only ensures flatDirs is built before the new folder is put
		// in it.
		getDir(null);
		flatDirs.put(dir.getAbsolutePath(), dir);
	}
	
	public String getAbsolutePath() {
		return absolutePath;
	}
	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}
	public List<FileSyncData> getFiles() {
		if (files == null)
			files = new ArrayList<>();
		return files;
	}
	public void setFiles(List<FileSyncData> files) {
		this.files = files;
	}
	public List<FolderSyncData> getDirectories() {
		if (directories == null)
			directories = new ArrayList<>();
		return directories;
	}
	public void setDirectories(List<FolderSyncData> directories) {
		this.directories = directories;
	}
	public String getMegaHandle() {
		return megaHandle;
	}
	public void setMegaHandle(String megaHandle) {
		this.megaHandle = megaHandle;
	}

	public Map<String, FileSyncData> getFlatFiles() {
		return flatFiles;
	}

	public void setFlatFiles(Map<String, FileSyncData> flatFiles) {
		this.flatFiles = flatFiles;
	}

	public Map<String, FolderSyncData> getFlatDirs() {
		return flatDirs;
	}

	public void setFlatDirs(Map<String, FolderSyncData> flatDirs) {
		this.flatDirs = flatDirs;
	}

	public Boolean getSynced() {
		return synced;
	}

	public void setSynced(Boolean synced) {
		this.synced = synced;
	}
}
