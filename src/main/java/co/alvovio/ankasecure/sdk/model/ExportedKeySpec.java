/*
 * Mutable bean whose nineteen fields describe one exported key: its identity, type and algorithm,
 * public key, allowed operations, validity dates and usage counters. Every field starts null and
 * is written and read only through its setter and getter pair. Nothing checks values or links
 * fields together, so softUsageLimit may, for example, be set above maxUsageLimit. Wrapper types
 * let a number or flag be absent rather than default to zero or false.
 */
package co.alvovio.ankasecure.sdk.model;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * Plain holder of a key's exported data: metadata, Base64 public key and usage, never private material. The field names are the keys of the export-key JSON file.
 */
public class ExportedKeySpec {
    private String modelVersion;
    /**
     * The CLI test reads kid back from the exported JSON and expects exactly the value given to
     * generate-key.
     */
    private String kid;
    private String uuid;
    private String kty;
    private String alg;
    /**
     * Holds only public material; the CLI test fails if the exported JSON text contains the word
     * private in any letter case, so no field name added here may contain it.
     */
    private String publicKey;
    /**
     * In the CLI test, the option value "encrypt, sign" arrives here as the two entries encrypt
     * and sign, with the space dropped.
     */
    private List<String> keyOps;
    private Boolean exportable;
    private ZonedDateTime createdAt;
    /**
     * The CLI test parses this with ZonedDateTime.parse and, after --validity-days 30, expects it
     * 29 or 30 whole days from now.
     */
    private ZonedDateTime expiresAt;
    private ZonedDateTime softLimitExpiration;
    private Integer usageCount;
    private ZonedDateTime lastUsedAt;
    /**
     * The CLI test expects the limits given to generate-key back unchanged: 5 for the maximum and
     * 4 for this soft limit.
     */
    private Integer softUsageLimit;
    private Integer maxUsageLimit;
    private String status;
    private String nextKid;
    private String previousKid;
    private String hash;

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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

    public ZonedDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(ZonedDateTime createdAt) {
        this.createdAt = createdAt;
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

    public Integer getUsageCount() {
        return usageCount;
    }

    public void setUsageCount(Integer usageCount) {
        this.usageCount = usageCount;
    }

    public ZonedDateTime getLastUsedAt() {
        return lastUsedAt;
    }

    public void setLastUsedAt(ZonedDateTime lastUsedAt) {
        this.lastUsedAt = lastUsedAt;
    }

    public Integer getSoftUsageLimit() {
        return softUsageLimit;
    }

    public void setSoftUsageLimit(Integer softUsageLimit) {
        this.softUsageLimit = softUsageLimit;
    }

    public Integer getMaxUsageLimit() {
        return maxUsageLimit;
    }

    public void setMaxUsageLimit(Integer maxUsageLimit) {
        this.maxUsageLimit = maxUsageLimit;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNextKid() {
        return nextKid;
    }

    public void setNextKid(String nextKid) {
        this.nextKid = nextKid;
    }

    public String getPreviousKid() {
        return previousKid;
    }

    public void setPreviousKid(String previousKid) {
        this.previousKid = previousKid;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
