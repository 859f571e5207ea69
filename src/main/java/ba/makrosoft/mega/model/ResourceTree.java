/*
 * Represents one node of the cached remote tree: a display name, a descriptor, a child list, key
 * material, and flags for sharing and sync state. Attributes travel as JSON with "n" for the name
 * and "lp" for the device path; setAttributes reads them and getAttributes returns them as a map.
 * Two orderings are provided. compareTo, used by RemoteFS.sortResourceTreeList, puts folders first
 * and then orders by name. compare also puts dummy entries first. A descriptor type of 1 marks a
 * folder and 0 a file.
 */
package ba.makrosoft.mega.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceTree implements Serializable, Comparable<ResourceTree>, Comparator<ResourceTree> {
	private static final long serialVersionUID = 1774003379883115469L;
	private String resourceName;
	private String localPath;
	private String user;
	private Boolean isDummy =  false;
	private Boolean isShare = false;
	private Boolean syncedDownstream = false;
	private Boolean syncedUpstream = false;
	private String downloadLink;
	private ResourceDescriptor descriptor;
	private List<ResourceTree> children;
	private byte[] resourceKey;
	private byte[] keyEncryptionKey;
	private String devicePath;
	
	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public ResourceDescriptor getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(ResourceDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	/**
	 * Creates an empty list on first access, so this never returns null and recursive walkers need
	 * no null check.
	 */
	public List<ResourceTree> getChildren() {
		if (children == null)
			children = new ArrayList<>();
		return children;
	}

	public void setChildren(List<ResourceTree> children) {
		this.children = children;
	}

	public byte[] getResourceKey() {
		return resourceKey;
	}

	public void setResourceKey(byte[] resourceKey) {
		this.resourceKey = resourceKey;
	}
	
	public Boolean getIsDummy() {
		return isDummy;
	}
	
	public void setIsDummy(Boolean isDummy) {
		this.isDummy = isDummy;
	}

	/**
	 * Folders (type 1) sort before non-folders; otherwise lowercased names compared with
	 * Locale.ENGLISH decide. For example, folder "zeta" precedes file "alpha", and the files
	 * "Beta" and "alpha" order as "alpha", "Beta". Both descriptors and both names must be
	 * non-null.
	 */
	public int compareTo(ResourceTree another) {
		int result = 1;
		if (getDescriptor().getT() == 1 && another.getDescriptor().getT() != 1) {
			result = -1;
		} else if (getDescriptor().getT() == 1 || another.getDescriptor().getT() != 1) {
			result = resourceName.toLowerCase(Locale.ENGLISH).compareTo(another.getResourceName().toLowerCase(Locale.ENGLISH));
		}
		return result;
	}

	@Override
	public String toString() {
		return resourceName != null ? resourceName : "";
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

	/**
	 * Dummy entries come first: a dummy lhs returns -1, and a real lhs against a dummy returns 1.
	 * Among real entries, folders come before files, and then lowercased names decide, as in
	 * compareTo.
	 */
	public int compare(ResourceTree lhs, ResourceTree another) {
		int result = -1;
		if (!lhs.getIsDummy()) {
			if (another.getIsDummy()) {
				result = 1;
			}else {
				if (lhs.getDescriptor().getT() == 1 && another.getDescriptor().getT() != 1) {
					result = -1;
				} else if (lhs.getDescriptor().getT() != 1 && another.getDescriptor().getT() == 1) {
					result = 1;
				} else {
					result = lhs.resourceName.toLowerCase(Locale.ENGLISH).compareTo(another.getResourceName().toLowerCase(Locale.ENGLISH));
				}
			}
		}
		return result;
	}

	public Boolean getIsShare() {
		return isShare;
	}

	public void setIsShare(Boolean isShare) {
		this.isShare = isShare;
	}

	/**
	 * Copies only the name and a slim copy of the descriptor, so the descriptor must be non-null.
	 * Children start empty, and keys, paths and flags stay at their defaults.
	 */
	@JsonIgnore
	public ResourceTree getSlimCopy() {
		ResourceTree ret = new ResourceTree();
		ret.resourceName = resourceName;
		ret.descriptor = descriptor.getSlimCopy();
		return ret;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Returns attributes as a map.
	 */
	public Map<String, String> getAttributes() {
		Map<String, String> ret = new HashMap<String, String>();
		if (resourceName != null)
			ret.put("n", resourceName);
		if (devicePath != null)
			ret.put("lp", devicePath);
		return ret;
	}

	/**
	 * Sets attributes based on whatever string is given
	 */
	public void setAttributes(String attributesString) {
		try {
			if (attributesString != null) {
				JSONObject obj = new JSONObject(attributesString);;
				if (obj.has("n"))
					this.resourceName = obj.getString("n");
				else
					this.resourceName = "Unable to decrypt";
				if (obj.has("lp"))
					this.devicePath = obj.getString("lp");
			}
		} catch(JSONException ex) {
			Log.e("UTILS", "Failed to extract attributes", ex);
			this.resourceName = "Unable to decrypt";
		}
	}

	public byte[] getKeyEncryptionKey() {
		return keyEncryptionKey;
	}

	public void setKeyEncryptionKey(byte[] keyEncryptionKey) {
		this.keyEncryptionKey = keyEncryptionKey;
	}

	public boolean isFolder() {
		// Integer.equals makes a null type give false instead of an unboxing error; isFile does
		// the same.
		return descriptor != null && Integer.valueOf(1).equals(descriptor.getT());
	}

	public boolean isFile() {
		return descriptor != null && Integer.valueOf(0).equals(descriptor.getT());
	}

	public Boolean getSyncedDownstream() {
		return syncedDownstream;
	}

	public void setSyncedDownstream(Boolean syncedDownstream) {
		this.syncedDownstream = syncedDownstream;
	}

	public Boolean getSyncedUpstream() {
		return syncedUpstream;
	}

	public void setSyncedUpstream(Boolean syncedUpstream) {
		this.syncedUpstream = syncedUpstream;
	}
}
