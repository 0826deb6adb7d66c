/*
 * Bundles an alias, an optional private key and a certificate chain whose first element is treated
 * as the entity's certificate; a null key marks a certificate-only entry.
 */
package de.ei.eas2.crypt;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class X509CertPlus {

    private String alias;
    private final PrivateKey key;
    private final Certificate[] chain;

    public X509CertPlus(String alias, PrivateKey key, Certificate... chain) {
        this.alias = alias;
        this.key = key;
        this.chain = chain;
    }

    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public PrivateKey getKey() { return key; }
    public Certificate[] getChain() { return chain; }
    /**
     * Assumes a non-empty chain whose first element is an X509Certificate.
     */
    public X509Certificate getCert() { return (X509Certificate) chain[0]; }
    public boolean isKeyCert() { return key != null; }

    public String getDnCN() {
        // getName() returns the RFC 2253 form; the pattern takes the first CN attribute up to the
        // next comma and gives null when the subject has no CN.
        Matcher cn = Pattern.compile("(?:^|,)CN=([^,]*)").matcher(getCert().getSubjectX500Principal().getName());
        return cn.find() ? cn.group(1) : null;
    }
}
