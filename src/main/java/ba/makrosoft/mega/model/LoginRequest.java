package ba.makrosoft.mega.model;

/**
 * Request body with action "us": the e-mail and the user handle derived from the password.
 */
public class LoginRequest {

	/**
	 * Preset action; the object itself is sent as the command.
	 */
	private String a = "us";
	private String user;
	private String uh;

	public String getA() {
		return a;
	}

	public void setA(String a) {
		this.a = a;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUh() {
		return uh;
	}

	public void setUh(String uh) {
		this.uh = uh;
	}
}
