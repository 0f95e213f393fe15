/*
 * Mutable bean for a key to import, with the same option fields as a new key plus Base64 publicKey
 * and privateKey material. All eleven fields start null and use plain getters and setters with no
 * checks. A spec may therefore carry a public key alone, a private key alone, both, or neither.
 */
package co.alvovio.ankasecure.sdk.model;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * Plain holder of a key to import, filled from an export-key JSON file, so the field names are its keys. Key material is Base64: X.509 for publicKey, PKCS#8 for privateKey.
 */
public class ImportKeySpec {
    /**
     * The CLI test removes a kid and then imports its export file, so the import restores the key
     * under that same kid.
     */
    private String kid;
    private String kty;
    private String alg;
    private String publicKey;
    /**
     * An exported key file holds no private key, so importing it leaves this null. The CLI test
     * can then encrypt with that key but gets HTTP 400 when it decrypts.
     */
    private String privateKey;
    private List<String> keyOps;
    private Boolean exportable;
    private ZonedDateTime expiresAt;
    private ZonedDateTime softLimitExpiration;
    private Integer maxUsageLimit;
    private Integer softUsageLimit;

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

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

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public List<String> getKeyOps() {
        return keyOps;
    }

    public void setKeyOps(List<String> keyOps) {
        this.keyOps = keyOps;
    }

    public Boolean getExportable() {
        return exportable;
    }

    public void setExportable(Boolean exportable) {
        this.exportable = exportable;
    }

    public ZonedDateTime getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(ZonedDateTime expiresAt) {
        this.expiresAt = expiresAt;
    }

    public ZonedDateTime getSoftLimitExpiration() {
        return softLimitExpiration;
    }

    public void setSoftLimitExpiration(ZonedDateTime softLimitExpiration) {
        this.softLimitExpiration = softLimitExpiration;
    }

    public Integer getMaxUsageLimit() {
        return maxUsageLimit;
    }

    public void setMaxUsageLimit(Integer maxUsageLimit) {
        this.maxUsageLimit = maxUsageLimit;
    }

    public Integer getSoftUsageLimit() {
        return softUsageLimit;
    }

    public void setSoftUsageLimit(Integer softUsageLimit) {
        this.softUsageLimit = softUsageLimit;
    }
}
