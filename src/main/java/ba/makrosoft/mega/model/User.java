package ba.makrosoft.mega.model;

/**
 * A user handle u and its e-mail m.
 */
public class User {

	/**
	 * The handle in u, with the e-mail in m.
	 */
	private String u;
	private String m;

	public String getU() {
		return u;
	}

	public void setU(String u) {
		this.u = u;
	}

	public String getM() {
		return m;
	}

	public void setM(String m) {
		this.m = m;
	}
}
