/*
 * Reads, builds and serializes java.security.KeyStore objects held as byte arrays. Public
 * operations run through call, which turns any exception into the unchecked
 * KeyStoreOperationException; eas2Cert and the pass-through branch of createKeyStore do not need
 * it. keyStoreToByteArray and createKeyStore serialize with PASSWORD, and updateCertificate
 * protects key entries with it, so exportPrivateKeyCertificate opens keys with that constant. load
 * and store hold the shared steps, and load with null data creates an empty keystore.
 */
package de.ei.eas2.crypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class KeystoreTemplate {

    /** Password of the keystores kept in the database. */
    static final String PASSWORD = "eas2";

    /**
     * The same password opens the store and each key entry; with a null password every entry comes
     * back with a null key. Result order is the enumeration order of aliases().
     */
    public List<X509CertPlus> readCertificates(byte[] data, String type, String password) {
        return call(() -> {
            KeyStore keyStore = load(data, type, password);
            List<X509CertPlus> result = new ArrayList<>();
            for (String alias : Collections.list(keyStore.aliases())) {
                result.add(entry(keyStore, alias, password));
            }
            return result;
        });
    }

    /**
     * Opened without a password, so the result never carries a private key, even for a key entry.
     */
    public X509CertPlus readCertificate(String alias, byte[] data, String type) {
        return call(() -> entry(load(data, type, null), alias, null));
    }

    /**
     * Always parsed as JKS, without a password.
     */
    public KeyStore readKeystore(byte[] data) {
        return call(() -> load(data, "JKS", null));
    }

    /**
     * Null data makes load initialize an empty keystore, which KeyStore requires before any entry
     * can be set.
     */
    public KeyStore newKeyStore(String type) {
        return call(() -> load(null, type, null));
    }

    public void updateCertificate(X509CertPlus certPlus, KeyStore keyStore) {
        call(() -> {
            // Key entries take the whole chain, whose first certificate must match the key, and
            // are protected with PASSWORD; certificate-only entries keep just the first
            // certificate. Reusing an alias replaces its entry.
            if (certPlus.isKeyCert()) {
                keyStore.setKeyEntry(certPlus.getAlias(), certPlus.getKey(), PASSWORD.toCharArray(), certPlus.getChain());
            } else {
                keyStore.setCertificateEntry(certPlus.getAlias(), certPlus.getCert());
            }
            return null;
        });
    }

    /**
     * Uses PASSWORD as the integrity password, the same one readCertificates is later given for
     * stored keystores.
     */
    public byte[] keyStoreToByteArray(KeyStore keyStore) {
        return call(() -> store(keyStore, PASSWORD));
    }

    /**
     * No private key is attached, so isKeyCert is false.
     */
    public X509CertPlus eas2Cert(String alias, X509Certificate cert) {
        return new X509CertPlus(alias, null, cert);
    }

    /**
     * Bytes that already are a keystore come back unchanged and type is ignored. Otherwise they
     * must hold one X.509 certificate, DER or PEM, which becomes the only entry of a new keystore
     * of the given type.
     */
    public byte[] createKeyStore(String alias, byte[] data, String type, boolean dataIsKeyStore) {
        return dataIsKeyStore ? data : call(() -> {
            KeyStore keyStore = load(null, type, null);
            keyStore.setCertificateEntry(alias, CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data)));
            return store(keyStore, PASSWORD);
        });
    }

    /**
     * Copies one key entry from a stored JKS keystore into a new JKS keystore under the same
     * alias, protecting both the entry and the output with the caller's password. A null password
     * throws inside call and reaches the caller as KeyStoreOperationException.
     */
    public byte[] exportPrivateKeyCertificate(byte[] data, String alias, String password) {
        return call(() -> {
            KeyStore source = load(data, "JKS", null);
            KeyStore target = load(null, "JKS", null);
            // The source key opens with PASSWORD because stored key entries are written with it.
            target.setKeyEntry(alias, source.getKey(alias, PASSWORD.toCharArray()), password.toCharArray(), source.getCertificateChain(alias));
            return store(target, password);
        });
    }

    /**
     * A trusted-certificate entry has no chain, so its single certificate is used as a one-element
     * chain. A null password yields a null key.
     */
    private static X509CertPlus entry(KeyStore keyStore, String alias, String password) throws Exception {
        Certificate[] chain = keyStore.getCertificateChain(alias);
        return new X509CertPlus(alias, password == null ? null : (PrivateKey) keyStore.getKey(alias, password.toCharArray()),
                chain != null ? chain : new Certificate[] {keyStore.getCertificate(alias)});
    }

    /**
     * A null stream makes KeyStore.load create an empty store instead of parsing.
     */
    private static KeyStore load(byte[] data, String type, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(type);
        keyStore.load(data == null ? null : new ByteArrayInputStream(data), password == null ? null : password.toCharArray());
        return keyStore;
    }

    private static byte[] store(KeyStore keyStore, String password) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password.toCharArray());
        return out.toByteArray();
    }

    /**
     * Catching Exception also covers runtime failures such as NullPointerException or
     * ClassCastException, so every failure reaches callers as KeyStoreOperationException with its
     * cause kept.
     */
    private static <T> T call(Callable<T> operation) {
        try {
            return operation.call();
        } catch (Exception e) {
            throw new KeyStoreOperationException(e);
        }
    }

    public static class KeyStoreOperationException extends RuntimeException {
        public KeyStoreOperationException(Exception e) {
            // Reuses the cause's message, which may be null.
            super(e.getMessage(), e);
        }
    }
}
