package ba.makrosoft.mega.model;

/**
 * Answer of "g": download URL, size and encrypted attributes, or an error code e.
 */
public class DownloadFileResponse {

	/**
	 * Null when the API reports no error; check it before using g.
	 */
	private Integer e;
	private String g;
	private Long s;
	private String at;

	public Integer getE() {
		return e;
	}

	public void setE(Integer e) {
		this.e = e;
	}

	public String getG() {
		return g;
	}

	public void setG(String g) {
		this.g = g;
	}

	public Long getS() {
		return s;
	}

	public void setS(Long s) {
		this.s = s;
	}

	public String getAt() {
		return at;
	}

	public void setAt(String at) {
		this.at = at;
	}
}
