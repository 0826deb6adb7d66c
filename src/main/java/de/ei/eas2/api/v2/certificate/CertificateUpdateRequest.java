/*
 * Immutable set of changes for one stored certificate, fixed by the constructor and read through
 * getters. Any argument may be null, as the tests pass null for values they leave out.
 */
package de.ei.eas2.api.v2.certificate;

public class CertificateUpdateRequest {

    private final Boolean defaultFlag;
    private final Boolean secondaryDefault;
    private final String operatorEmail;
    private final String description;

    public CertificateUpdateRequest(Boolean defaultFlag, Boolean secondaryDefault, String operatorEmail, String description) {
        this.defaultFlag = defaultFlag;
        this.secondaryDefault = secondaryDefault;
        this.operatorEmail = operatorEmail;
        this.description = description;
    }

    public Boolean getDefaultFlag() { return defaultFlag; }
    public Boolean getSecondaryDefault() { return secondaryDefault; }
    public String getOperatorEmail() { return operatorEmail; }
    public String getDescription() { return description; }
}
