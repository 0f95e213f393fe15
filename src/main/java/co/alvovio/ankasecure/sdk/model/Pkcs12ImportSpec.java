/*
 * Mutable holder of three strings for a PKCS#12 import: kid, the file content as Base64 text, and
 * its password. Setters store values as given, with no checks, and getters return them unchanged.
 */
package co.alvovio.ankasecure.sdk.model;

public class Pkcs12ImportSpec {
    private String kid;
    private String p12FileBase64;
    private String p12Password;

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public String getP12FileBase64() {
        return p12FileBase64;
    }

    public void setP12FileBase64(String p12FileBase64) {
        this.p12FileBase64 = p12FileBase64;
    }

    public String getP12Password() {
        return p12Password;
    }

    public void setP12Password(String p12Password) {
        this.p12Password = p12Password;
    }
}
