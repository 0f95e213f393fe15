/*
 * Mutable bean for one client's licence: its identifier, contract type, expiry, and a running
 * count of operations used, each null until its setter runs.
 */
package co.alvovio.ankasecure.sdk.model;

/**
 * Plain holder of a client's licence details and usage; any field may be null.
 */
public class LicenseInfo {
    private String clientId;
    private String contractType;
    /**
     * Kept as text, unlike the ZonedDateTime dates of the key beans, so no parsing or zone
     * handling happens here.
     */
    private String expiryDate;
    private Long totalOperationsUsed;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getContractType() {
        return contractType;
    }

    public void setContractType(String contractType) {
        this.contractType = contractType;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Long getTotalOperationsUsed() {
        return totalOperationsUsed;
    }

    public void setTotalOperationsUsed(Long totalOperationsUsed) {
        this.totalOperationsUsed = totalOperationsUsed;
    }
}
