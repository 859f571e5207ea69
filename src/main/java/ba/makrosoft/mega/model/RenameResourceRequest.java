package ba.makrosoft.mega.model;

/**
 * Request body with action "a": new attributes and key of node n.
 */
public class RenameResourceRequest {

	/**
	 * Preset action; renameResource sends this object unchanged as the command.
	 */
	private String a = "a";
	private String n;
	/**
	 * b64 text, in the form encryptAttribute returns.
	 */
	private String attr;
	private String key;

	public String getA() {
		return a;
	}

	public void setA(String a) {
		this.a = a;
	}

	public String getN() {
		return n;
	}

	public void setN(String n) {
		this.n = n;
	}

	public String getAttr() {
		return attr;
	}

	public void setAttr(String attr) {
		this.attr = attr;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
