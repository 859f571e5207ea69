package ba.makrosoft.mega.model;

/**
 * Public handle and b64 key taken from a download link.
 */
public class DownloadInfo {

	private String handle;
	/**
	 * The b64 key as it follows the second "!" of a download link.
	 */
	private String key;

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
