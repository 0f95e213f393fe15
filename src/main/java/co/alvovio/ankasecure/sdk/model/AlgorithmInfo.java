/*
 * Mutable holder for a single key type and algorithm pair, set through its setters and read back
 * through its getters.
 */
package co.alvovio.ankasecure.sdk.model;

/**
 * Plain holder of one supported kty/alg pair.
 */
public class AlgorithmInfo {
    private String kty;
    private String alg;

    public String getKty() {
        return kty;
    }

    public void setKty(String kty) {
        this.kty = kty;
    }

    public String getAlg() {
        return alg;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }
}
