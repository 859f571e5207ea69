package ba.makrosoft.mega.model;

/**
 * A shared folder h and the user u it is shared with.
 */
public class FolderShare {

	/**
	 * User the folder h is shared with.
	 */
	private String u;
	private String h;

	public String getU() {
		return u;
	}

	public void setU(String u) {
		this.u = u;
	}

	public String getH() {
		return h;
	}

	public void setH(String h) {
		this.h = h;
	}
}
