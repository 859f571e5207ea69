/*
 * Plain holder of a signed-in session's values, all kept as strings with no checks: each setter
 * stores what it gets, null included, and each getter returns it unchanged.
 */
package ba.makrosoft.mega.model;

/**
 * Session of a signed-in user: session id, master key, e-mail, encrypted private key, user handle
 * and name.
 */
public class ClientInitResponse {

	private String sid;
	private String key;
	private String email;
	/**
	 * Kept as the encrypted text; no member here decrypts it, so callers that need the RSA key
	 * must decrypt it themselves.
	 */
	private String privateKey;
	private String userHandle;
	private String name;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getUserHandle() {
		return userHandle;
	}

	public void setUserHandle(String userHandle) {
		this.userHandle = userHandle;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
