/*
 * Parses uploaded certificate bytes and turns them into an X509CertPlus, and can install them as
 * the reply chain of a stored private key. readPubKey must run before getCertPlus, because
 * getCertPlus reads the certs array that readPubKey fills; close drops that array. A reply reads
 * and writes the stored row through a new Database.
 */
package de.ei.eas2.crypt;

import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.Database;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.SQLException;

public class PubKeyHandler {

    private final KeystoreTemplate keystoreTemplate = new KeystoreTemplate();
    private final byte[] data;
    /**
     * Null until readPubKey succeeds and again after close.
     */
    private Certificate[] certs;

    public PubKeyHandler(byte[] data) {
        this.data = data;
    }

    public void readPubKey() throws ReadPubKeyException {
        try {
            // generateCertificates accepts DER or PEM and can return several certificates, for
            // example a whole chain from one upload.
            certs = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data)).toArray(new Certificate[0]);
        } catch (CertificateException e) {
            throw new ReadPubKeyException(e.getMessage());
        }
        // Input that yields no certificate is rejected here, so certs[0] exists for getCertPlus.
        if (certs.length == 0) {
            throw new ReadPubKeyException("No certificate");
        }
    }

    /** certReply: the file, led by alias's certificate, becomes the chain of the stored private key alias. */
    public X509CertPlus getCertPlus(String alias, boolean certReply) throws ReadPubKeyException, SQLException {
        // A reply needs a stored row with priv 1. The first entry of that row's keystore supplies
        // the private key, and the reply's first certificate must carry the same public key.
        if (certReply) {
            Database db = new Database();
            As2Cert stored = db.getAs2Cert(alias);
            if (stored == null || stored.getPriv() != 1) {
                throw new ReadPubKeyException("No private key " + alias);
            }
            X509CertPlus key = keystoreTemplate.readCertificates(stored.getKeyStore(), "JKS", KeystoreTemplate.PASSWORD).get(0);
            if (!certs[0].getPublicKey().equals(key.getCert().getPublicKey())) {
                throw new ReadPubKeyException("Not a reply for " + alias);
            }
            // A fresh keystore gets one key entry holding the reply chain and replaces the stored
            // bytes, so other entries of the old keystore are not carried over.
            KeyStore keyStore = keystoreTemplate.newKeyStore("JKS");
            keystoreTemplate.updateCertificate(new X509CertPlus(alias, key.getKey(), certs), keyStore);
            stored.setKeyStore(keystoreTemplate.keyStoreToByteArray(keyStore));
            // updAs2Cert checks the version read above, so a change made in the meantime makes it
            // throw SQLException.
            db.updAs2Cert(stored);
        }
        // Both branches return only the leaf certificate without a key, even after a reply was
        // stored.
        return keystoreTemplate.eas2Cert(alias, (X509Certificate) certs[0]);
    }

    public void close() {
        certs = null;
    }

    public static class ReadPubKeyException extends Exception {
        public ReadPubKeyException(String message) {
            super(message);
        }
    }
}
