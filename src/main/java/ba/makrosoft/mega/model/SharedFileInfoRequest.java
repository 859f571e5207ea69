/*
 * Request bean whose fields start preset: a is "g", g is 1 and sll is 1, which leaves only p to
 * fill in.
 */
package ba.makrosoft.mega.model;

public class SharedFileInfoRequest {

    private String a = "g";

    private Integer g = 1;

    private Integer sll = 1;

    private String p;

    public SharedFileInfoRequest() {
    }

    /**
     * With the no-argument constructor p stays null; this one stores the given file handle in it.
     */
    public SharedFileInfoRequest(String fileHandle) {
        this.p = fileHandle;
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

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }
}
