/*
 * Rebuilds the JVM-wide default SSLContext so that sockets made from SSLContext.getDefault() trust
 * the certificates stored as AS2 entries. The first certificate of each stored entry becomes a
 * trusted entry in an in-memory JKS keystore that feeds a PKIX trust manager; no key managers are
 * given.
 */
package de.ei.eas2.prog;

import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.As2CertService;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class eas2s {

    public static void refreshSSLTrustInfo() throws KeyStoreException, NoSuchAlgorithmException {
        KeyStore trust = new KeystoreTemplate().newKeyStore("JKS");
        for (As2Cert cert : new As2CertService().getAs2Certs(null, null)) {
            // Private entries contribute their own certificate as well, since getCert returns the
            // first certificate of any entry.
            trust.setCertificateEntry(cert.getAlias(), cert.getCert().getCert());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        try {
            context.init(null, tmf.getTrustManagers(), null);
        } catch (KeyManagementException e) {
            throw new KeyStoreException(e);
        }
        // Replaces the process-wide default, so later SSLContext.getDefault() calls in the JVM see
        // the new trust set.
        SSLContext.setDefault(context);
    }
}
