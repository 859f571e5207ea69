package ba.makrosoft.mega.model;

/**
 * Account details answered by "ug".
 */
public class LoginConfirmResponse {

	/**
	 * Display name of the account.
	 */
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
