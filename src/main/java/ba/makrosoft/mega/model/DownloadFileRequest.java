/*
 * Request object for one file handle. The constructor stores the handle in n, while a, g and sll
 * keep their defaults of "g", 1 and 1 unless a setter changes them. The no-argument constructor
 * leaves n null.
 */
package ba.makrosoft.mega.model;

public class DownloadFileRequest {

	private String a = "g";
	private Integer g = 1;
	private Integer sll = 1;
	private String n;
	
	public DownloadFileRequest() {}
	
	public DownloadFileRequest(String fileHandle) {
		n = fileHandle;
	}

	public String getA() {
		return a;
	}

	public void setA(String a) {
		this.a = a;
	}

	public Integer getG() {
		return g;
	}

	public void setG(Integer g) {
		this.g = g;
	}

	public Integer getSll() {
		return sll;
	}

	public void setSll(Integer sll) {
		this.sll = sll;
	}

	public String getN() {
		return n;
	}

	public void setN(String n) {
		this.n = n;
	}
}
