/*
 * Holds three string values from a login reply: csid, k and privk, each with a getter and a
 * setter.
 */
package ba.makrosoft.mega.model;

public class LoginResponse {

	private String csid;
	private String k;
	private String privk;
	
	public String getCsid() {
		return csid;
	}
	
	public void setCsid(String csid) {
		this.csid = csid;
	}
	
	public String getPrivk() {
		return privk;
	}
	
	public void setPrivk(String privk) {
		this.privk = privk;
	}

	public String getK() {
		return k;
	}

	public void setK(String k) {
		this.k = k;
	}
}
