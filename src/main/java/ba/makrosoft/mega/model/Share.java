/*
 * Plain bean holding three string fields, h, ha and k, each read and written through its own
 * getter and setter with no checks.
 */
package ba.makrosoft.mega.model;

public class Share {

    private String h;

    private String ha;

    private String k;

    public String getH() {
        return h;
    }

    public void setH(String h) {
        this.h = h;
    }

    public String getHa() {
        return ha;
    }

    public void setHa(String ha) {
        this.ha = ha;
    }

    public String getK() {
        return k;
    }

    public void setK(String k) {
        this.k = k;
    }
}
