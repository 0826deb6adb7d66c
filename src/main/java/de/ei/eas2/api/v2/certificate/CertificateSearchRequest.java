/*
 * Mutable filter bean for certificate searches whose fields all start null; callers such as the
 * test's search helper set only the criteria they need and pass the bean to
 * As2CertService.getAs2Certs.
 */
package de.ei.eas2.api.v2.certificate;

public class CertificateSearchRequest {

    /**
     * String criteria. The tests show fulltext matching part of a description that contains a
     * percent sign and an apostrophe. They also show partnerId selecting the aliases linked to it
     * in PARTNER_CERT.
     */
    private String fulltext, alias, name, description, operatorEmail, partnerId;
    /**
     * Boxed so each flag can stay null when it is not set; the getters keep the is prefix even
     * though they return Boolean.
     */
    private Boolean privateFlag, defaultFlag, secondaryDefault;

    public String getFulltext() { return fulltext; }
    public void setFulltext(String fulltext) { this.fulltext = fulltext; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getOperatorEmail() { return operatorEmail; }
    public void setOperatorEmail(String operatorEmail) { this.operatorEmail = operatorEmail; }
    public String getPartnerId() { return partnerId; }
    public void setPartnerId(String partnerId) { this.partnerId = partnerId; }
    public Boolean isPrivateFlag() { return privateFlag; }
    public void setPrivateFlag(Boolean privateFlag) { this.privateFlag = privateFlag; }
    public Boolean isDefaultFlag() { return defaultFlag; }
    public void setDefaultFlag(Boolean defaultFlag) { this.defaultFlag = defaultFlag; }
    public Boolean isSecondaryDefault() { return secondaryDefault; }
    public void setSecondaryDefault(Boolean secondaryDefault) { this.secondaryDefault = secondaryDefault; }
}
