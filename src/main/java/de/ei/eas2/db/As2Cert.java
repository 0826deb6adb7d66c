/*
 * Row object for one AS2CERT record, which Database's iterator fills field by field through
 * package access, plus a parsed certificate wrapper held in no table column.
 */
package de.ei.eas2.db;

import de.ei.eas2.crypt.X509CertPlus;

public class As2Cert {

    /**
     * Package-private so Database can read and fill them directly; commentCert maps to the DESCR
     * column.
     */
    String alias, name, commentCert, emailOCert;
    /**
     * priv is 1 for an entry with a private key. setAs2CertDefault leaves dflt1 or dflt2 at 1 on a
     * single alias and at 0 on all others. version is the counter the update and delete statements
     * compare.
     */
    int priv, dflt1, dflt2, alarmed, version;
    byte[] keyStore;
    private X509CertPlus cert;

    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCommentCert() { return commentCert; }
    public void setCommentCert(String commentCert) { this.commentCert = commentCert; }
    public String getEmailOCert() { return emailOCert; }
    public void setEmailOCert(String emailOCert) { this.emailOCert = emailOCert; }
    public int getPriv() { return priv; }
    public void setPriv(int priv) { this.priv = priv; }
    public int getDflt1() { return dflt1; }
    public int getDflt2() { return dflt2; }
    public int getAlarmed() { return alarmed; }
    public int getVersion() { return version; }
    public byte[] getKeyStore() { return keyStore; }
    public void setKeyStore(byte[] keyStore) { this.keyStore = keyStore; }
    public boolean hasKeyStore() { return keyStore != null; }
    public X509CertPlus getCert() { return cert; }
    public void setCert(X509CertPlus cert) { this.cert = cert; }
}
