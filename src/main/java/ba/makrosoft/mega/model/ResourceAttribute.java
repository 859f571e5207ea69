package ba.makrosoft.mega.model;

/**
 * Encrypted attributes and the node key encrypted with the master key, both b64.
 */
public class ResourceAttribute {

	/**
	 * Encrypted text begins with MEGA and is zero-padded, so decrypted text must be cut at the
	 * first NUL.
	 */
	private String attribute;
	private String key;

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
