/*
 * Request bean with preset fields: a is "u", ssl is 1, and ms, r and e are 0, which leaves only
 * the size s to supply.
 */
package ba.makrosoft.mega.model;

public class UploadRequest {

    private String a = "u";

    private Integer ssl = 1;

    private Integer ms = 0;

    private Integer r = 0;

    private Integer e = 0;

    private Long s;

    public UploadRequest() {
    }

    /**
     * s stays null unless it is given here or through setS; the no-argument constructor leaves it
     * unset.
     */
    public UploadRequest(Long size) {
        this.s = size;
    }

    public String getA() {
        return a;
    }

    public void setA(String a) {
        this.a = a;
    }

    public Integer getSsl() {
        return ssl;
    }

    public void setSsl(Integer ssl) {
        this.ssl = ssl;
    }

    public Integer getMs() {
        return ms;
    }

    public void setMs(Integer ms) {
        this.ms = ms;
    }

    public Long getS() {
        return s;
    }

    public void setS(Long s) {
        this.s = s;
    }

    public Integer getR() {
        return r;
    }

    public void setR(Integer r) {
        this.r = r;
    }

    public Integer getE() {
        return e;
    }

    public void setE(Integer e) {
        this.e = e;
    }
}
