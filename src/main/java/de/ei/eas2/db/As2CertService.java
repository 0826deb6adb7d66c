/*
 * Manages AS2 certificates stored as database rows, each of which may carry a serialized JKS
 * keystore. Reads fetch rows through db and, when a row has a keystore, attach the certificate
 * read from it under the row's alias. Writes (create private, create public, update, delete)
 * change the database and then re-read the row through getAs2CertRequired, so callers get the
 * stored state. Searches turn the request and pageable into WHERE, ORDER BY and LIMIT fragments
 * for db.selectCerts, and exports return a certificate as DER or PEM, or a private key export.
 * Failures are wrapped in the nested runtime exceptions.
 */
package de.ei.eas2.db;

import de.ei.eas2.api.v2.certificate.CertificateSearchRequest;
import de.ei.eas2.api.v2.certificate.CertificateUpdateRequest;
import de.ei.eas2.api.v2.rest.Order;
import de.ei.eas2.api.v2.rest.Pageable;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.crypt.PubKeyHandler;
import de.ei.eas2.crypt.X509CertPlus;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.rest.service.v2.certificate.CertificateNotFoundException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class As2CertService {

    /**
     * One shared instance serves every method that reads or builds keystores; each call here that
     * takes a keystore type passes "JKS".
     */
    private final KeystoreTemplate keystoreOperations = new KeystoreTemplate();
    /**
     * Created together with the service and protected, so subclasses can reach or reassign it.
     */
    protected Database db = new Database();

    /**
     * A null request yields the condition "1=1" and a null pageable yields ORDER BY ALIAS with no
     * limit, so both nulls return every row. The list is built and returned inside
     * try-with-resources, which closes the iterator after reading. IOException and SQLException
     * are wrapped in CertificateLoadException.
     */
    @Nonnull
    public List<As2Cert> getAs2Certs(@Nullable final CertificateSearchRequest searchRequest,
                                     @Nullable final Pageable pageable) {
        ArrayList<As2Cert> result = new ArrayList<>();
        try (Database.As2CertIterator ci = db.selectCerts(getWhere(searchRequest), getOrderBy(pageable), getLimit(pageable))) {
            As2Cert c;
            // A null from next() marks the end of the result set.
            while (Objects.nonNull(c = ci.next())) {
                if (c.hasKeyStore()) {
                    // Rows without a keystore keep whatever certificate the iterator set on them.
                    c.setCert(keystoreOperations.readCertificate(c.getAlias(), c.getKeyStore(), "JKS"));
                }
                result.add(c);
            }
            return result;
        } catch (IOException | SQLException e) {
            throw new CertificateLoadException("Unable to load AS2 certificate.", e);
        }
    }

    /**
     * Returns null when the database has no row for the alias; Optional only limits the keystore
     * read to a row that exists.
     */
    @Nullable
    public As2Cert getAs2Cert(@Nonnull final String alias){
        return Optional.ofNullable(db.getAs2Cert(alias))
                .map(cert -> {
                    if (cert.hasKeyStore()){
                        cert.setCert(keystoreOperations.readCertificate(cert.getAlias(), cert.getKeyStore(), "JKS"));
                    }
                    return cert;
                })
                .orElse(null);
    }

    /**
     * The row is looked up first to get its current version for delAs2Cert, so an unknown alias
     * throws CertificateNotFoundException before any delete is tried.
     */
    public void deleteAs2Cert(@Nonnull final String alias) throws SQLException {
        db.delAs2Cert(alias, getAs2CertRequired(alias).getVersion());
    }

    /**
     * Non-null form of getAs2Cert: a missing alias becomes CertificateNotFoundException instead of
     * null.
     */
    public As2Cert getAs2CertRequired(String alias) {
        As2Cert cert = getAs2Cert(alias);
        if (Objects.isNull(cert)) {
            throw new CertificateNotFoundException(alias);
        }
        return cert;
    }

    /**
     * Default flags are acted on only for private certificates (priv == 1) and only when true;
     * false or null leaves them alone. Slot 1 is the primary default and slot 2 the secondary.
     * After each setAs2CertDefault the row is re-read, so the next call and updAs2Cert work on the
     * row as it is after that change, including its version.
     */
    @Nonnull
    public As2Cert updateAs2Cert(@Nonnull final String alias, @Nonnull final CertificateUpdateRequest updateRequest) throws SQLException {
        As2Cert cert = getAs2CertRequired(alias);
        if (cert.getPriv() == 1 && Boolean.TRUE.equals(updateRequest.getDefaultFlag())) {
            db.setAs2CertDefault(alias, 1, cert.getVersion());
            cert = getAs2CertRequired(alias);
        }
        if (cert.getPriv() == 1 && Boolean.TRUE.equals(updateRequest.getSecondaryDefault())) {
            db.setAs2CertDefault(alias, 2, cert.getVersion());
            cert = getAs2CertRequired(alias);
        }
        // Email and description are copied from the request unconditionally, null values included.
        cert.setEmailOCert(updateRequest.getOperatorEmail());
        cert.setCommentCert(updateRequest.getDescription());
        db.updAs2Cert(cert);
        return getAs2CertRequired(alias);
    }

    /**
     * Reads the uploaded JKS with the given password and takes the first entry that isKeyCert
     * reports true for. It renames that entry to the new alias, writes it into a fresh empty JKS
     * keystore and stores that keystore's bytes on a new row with priv 1 and the certificate's CN
     * as name. The "Certificate not found." exception thrown inside try is a
     * CertificateImportException and is not caught by the multi-catch, so it propagates unchanged;
     * the listed checked exceptions are wrapped.
     */
    @Nonnull
    public As2Cert createPrivateAs2Cert(@Nonnull final String alias,
                                        @Nonnull final MultipartFile data,
                                        @Nonnull final String password,
                                        @Nullable final String operatorEmail,
                                        @Nullable final String description) {
        try {
            Optional<X509CertPlus> certPlus = keystoreOperations.readCertificates(data.getBytes(), "JKS", password).stream()
                    .filter(X509CertPlus::isKeyCert)
                    .findFirst();
            if (!certPlus.isPresent()) {
                throw new CertificateImportException("Certificate not found.");
            }
            KeyStore keyStore = keystoreOperations.newKeyStore("JKS");
            certPlus.get().setAlias(alias);
            keystoreOperations.updateCertificate(certPlus.get(), keyStore);
            As2Cert cert = new As2Cert();
            cert.setCommentCert(description);
            cert.setAlias(alias);
            cert.setName(certPlus.get().getDnCN());
            cert.setPriv(1);
            cert.setEmailOCert(operatorEmail);
            // The first certificate of the chain is passed to eas2Cert under the new alias; an
            // empty chain skips this call.
            if (certPlus.get().getChain().length > 0) {
                keystoreOperations.eas2Cert(alias, (X509Certificate) certPlus.get().getChain()[0]);
            }
            cert.setKeyStore(keystoreOperations.keyStoreToByteArray(keyStore));
            db.addAs2Cert(cert);
            return getAs2CertRequired(alias);
        } catch (SQLException | IOException | KeystoreTemplate.KeyStoreOperationException e) {
            throw new CertificateImportException(e);
        }
    }

    /**
     * Parses the uploaded bytes with PubKeyHandler. When certificateReply is true, no row is added
     * and only the alarm state of the existing alias is reset, so the final re-read throws
     * CertificateNotFoundException if that alias is absent. Otherwise a new row is added, with
     * priv left unset, whose keystore is built from the same raw bytes.
     */
    @Nonnull
    public As2Cert createPublicAs2Cert(@Nonnull final String alias, @Nonnull final MultipartFile file,
                                       @Nullable final Boolean certificateReply,
                                       @Nullable final String operatorEmail,
                                       @Nullable final String description) {
        boolean isCertReply = Boolean.TRUE.equals(certificateReply);
        try {
            byte[] data = file.getBytes();
            PubKeyHandler pkh = new PubKeyHandler(data);
            pkh.readPubKey();
            X509CertPlus cp = pkh.getCertPlus(alias, isCertReply);
            pkh.close();
            if (isCertReply) {
                db.resetAs2CertAlarmed(alias);
            } else {
                As2Cert c = new As2Cert();
                c.setAlias(alias);
                c.setName(cp.getDnCN());
                c.setKeyStore(keystoreOperations.createKeyStore(alias, data, "JKS", false));
                c.setCert(keystoreOperations.eas2Cert(alias, cp.getCert()));
                c.setEmailOCert(operatorEmail);
                c.setCommentCert(description);
                db.addAs2Cert(c);
            }
            // Runs in both branches, after the database change and before the row is re-read.
            eas2s.refreshSSLTrustInfo();
            return getAs2CertRequired(alias);
        } catch (PubKeyHandler.ReadPubKeyException | IOException | SQLException | KeyStoreException | NoSuchAlgorithmException e) {
            throw new CertificateImportException(e);
        }
    }

    /**
     * A null format falls back to PEM. Only PEM is converted; DER returns the certificate's
     * encoding unchanged. IllegalArgumentException, encoding and keystore errors become
     * CertificateExportException.
     */
    public byte[] exportPublicKey(@Nonnull final String alias, @Nullable final PublicKeyFormat publicKeyFormat) {
        PublicKeyFormat format = Optional.ofNullable(publicKeyFormat).orElse(PublicKeyFormat.getDefault());
        try {
            KeyStore ks = keystoreOperations.readKeystore(db.getAs2KeyStore4Alias(alias));
            Certificate certificate = ks.getCertificate(alias);
            if (Objects.isNull(certificate)) {
                throw new CertificateExportException("Keystore doesnt contain certificate " + alias);
            }
            byte[] encoded = certificate.getEncoded();
            if (format != PublicKeyFormat.PEM) {
                return encoded;
            }
            return convertDerToPem(encoded);
        } catch (IllegalArgumentException |
                 CertificateEncodingException |
                 KeyStoreException e) {
            throw new CertificateExportException(alias, e);
        }
    }

    /**
     * The stored keystore bytes are checked for null before parsing, and the password is passed
     * through as given, null included.
     */
    public byte[] exportPrivateKey(@Nonnull final String alias, @Nullable final String password) {
        byte[] keyStore = db.getAs2KeyStore4Alias(alias);
        if (Objects.isNull(keyStore)) {
            throw new CertificateExportException("Keystore doesnt contain certificate " + alias);
        }
        try {
            return keystoreOperations.exportPrivateKeyCertificate(keyStore, alias, password);
        } catch (KeystoreTemplate.KeyStoreOperationException e) {
            throw new CertificateExportException(alias, e);
        }
    }

    /**
     * Base64-encodes the DER bytes and splits the text into lines of at most 64 characters between
     * the certificate markers. For example, 100 DER bytes give 136 Base64 characters, written as
     * lines of 64, 64 and 8.
     */
    private byte[] convertDerToPem(byte[] derBytes) {
        String base64Encoded = Base64.getEncoder().encodeToString(derBytes);
        StringBuilder pemBuilder = new StringBuilder();
        pemBuilder.append("-----BEGIN CERTIFICATE-----\n");
        for (int i = 0; i < base64Encoded.length(); i += 64) {
            pemBuilder.append(base64Encoded, i, Math.min(i + 64, base64Encoded.length()))
                    .append("\n");
        }
        pemBuilder.append("-----END CERTIFICATE-----\n");
        return pemBuilder.toString().getBytes();
    }

    /**
     * Conditions are joined with AND. Text filters are substring LIKE matches on escaped values,
     * and Boolean filters are added only when non-null, with true mapped to 1 and false to 0. For
     * example, fulltext "ab" and privateFlag false give "(ALIAS LIKE '%ab%' OR NAME LIKE '%ab%' OR
     * DESCR LIKE '%ab%' OR EMAILOCERT LIKE '%ab%') AND PRIV = 0". With no conditions the result is
     * "1=1", so the caller always gets a usable condition.
     */
    private String getWhere(@Nullable final CertificateSearchRequest searchRequest) {
        List<String> conditions = new ArrayList<>();
        if (Objects.nonNull(searchRequest)) {
            // Fulltext is tested with isEmpty, so whitespace-only text still filters; the other
            // text fields use isNotBlank and skip it.
            if (Objects.nonNull(searchRequest.getFulltext()) && !searchRequest.getFulltext().isEmpty()) {
                String s = "'%" + escape(searchRequest.getFulltext()) + "%'";
                // Parentheses keep the four OR alternatives together as one term of the outer AND.
                conditions.add("(ALIAS LIKE " + s
                        + " OR NAME LIKE " + s
                        + " OR DESCR LIKE " + s
                        + " OR EMAILOCERT LIKE " + s + ")");
            }
            if (StringUtils.isNotBlank(searchRequest.getAlias())) {
                conditions.add("ALIAS LIKE '%" + escape(searchRequest.getAlias()) + "%'");
            }
            if (StringUtils.isNotBlank(searchRequest.getName())) {
                conditions.add("NAME LIKE '%" + escape(searchRequest.getName()) + "%'");
            }
            if (StringUtils.isNotBlank(searchRequest.getDescription())) {
                conditions.add("DESCR LIKE '%" + escape(searchRequest.getDescription()) + "%'");
            }
            if (StringUtils.isNotBlank(searchRequest.getOperatorEmail())) {
                conditions.add("EMAILOCERT LIKE '%" + escape(searchRequest.getOperatorEmail()) + "%'");
            }
            if (Objects.nonNull(searchRequest.isPrivateFlag())) {
                conditions.add("PRIV = " + (searchRequest.isPrivateFlag() ? 1 : 0));
            }
            if (Objects.nonNull(searchRequest.isDefaultFlag())) {
                conditions.add("DFLT1 = " + (searchRequest.isDefaultFlag() ? 1 : 0));
            }
            if (Objects.nonNull(searchRequest.isSecondaryDefault())) {
                conditions.add("DFLT2 = " + (searchRequest.isSecondaryDefault() ? 1 : 0));
            }
            // Exact match on partner id, correlated through KEYALIAS to the outer AS2CERT row's
            // alias.
            if (StringUtils.isNotBlank(searchRequest.getPartnerId())) {
                conditions.add(
                        "EXISTS (SELECT 1 FROM PARTNER_CERT " +
                                "WHERE PARTNERID = '" + escape(searchRequest.getPartnerId()) + "' " +
                                "AND KEYALIAS = AS2CERT.ALIAS)"
                );
            }

        }
        if (conditions.isEmpty()) {
            return "1=1";
        }
        return String.join(" AND ", conditions);
    }

    /**
     * Properties with no column mapping are dropped. If none remain, or no sort is given, the
     * order falls back to ALIAS. The direction's enum name is used as the SQL keyword, so a sort
     * of name DESC plus an unknown property gives " ORDER BY NAME DESC". The leading space lets
     * the result be appended directly.
     */
    @Nonnull
    private String getOrderBy(Pageable pageable) {
        if (Objects.nonNull(pageable) && Objects.nonNull(pageable.getSort()) && !pageable.getSort().getOrders().isEmpty()) {
            List<String> orderParts = new ArrayList<>();
            for (Order order : pageable.getSort().getOrders()) {
                String sqlColumn = mapPropertyToSqlColumn(order.getProperty());
                if (Objects.nonNull(sqlColumn)) {
                    orderParts.add(sqlColumn + " " + order.getDirection().name());
                }
            }
            if (!orderParts.isEmpty()) {
                return " ORDER BY " + String.join(", ", orderParts);
            }
        }
        return " ORDER BY ALIAS";
    }

    /**
     * A null pageable or a size of zero or less adds no limit. For example, size 20 with offset 40
     * gives " LIMIT 20 OFFSET 40".
     */
    @Nonnull
    private String getLimit(Pageable pageable) {
        if (Objects.nonNull(pageable) && pageable.getSize() > 0) {
            return " LIMIT " + pageable.getSize() + " OFFSET " + pageable.getOffset();
        }
        return "";
    }

    /**
     * Maps API property names to SQL columns; anything else, null included, maps to null.
     */
    @Nullable
    private String mapPropertyToSqlColumn(@Nullable final String property) {
        if (Objects.isNull(property)) {
            return null;
        }
        switch (property) {
            case "alias":
                return "ALIAS";
            case "name":
                return "NAME";
            case "privateFlag":
                return "PRIV";
            case "defaultFlag":
                return "DFLT1";
            case "secondaryDefault":
                return "DFLT2";
            case "description":
                return "DESCR";
            case "operatorEmail":
                return "EMAILOCERT";
            default:
                return null;
        }
    }

    /**
     * Backslashes are doubled first, so the backslashes added before % afterwards are not doubled
     * again. Quotes are doubled, and each % gets a backslash in front. For example, 50%'s becomes
     * 50\%''s. Null becomes the empty string.
     */
    private String escape(String value) {
        if (value == null) {
            return "";
        }
        String escapedValue = value.replace("\\", "\\\\");
        escapedValue = escapedValue.replace("'", "''");
        escapedValue = escapedValue.replace("%", "\\%");
        return escapedValue;
    }

    /**
     * PEM is the default when a caller gives no format.
     */
    public enum PublicKeyFormat {
        PEM, DER;

        public static PublicKeyFormat getDefault() {
            return PEM;
        }
    }

    /**
     * The exception form keeps the cause under a fixed message; the string form quotes the reason
     * inside the message.
     */
    public static class CertificateImportException extends RuntimeException {
        public CertificateImportException(Exception e) {
            super("Certificate cannot be imported.", e);
        }

        public CertificateImportException(String reason) {
            super(String.format("Certificate cannot be imported: '%s'.", reason));
        }
    }
    /**
     * Both forms quote the reason, which is either an alias or a descriptive text; the second form
     * also keeps the cause.
     */
    public static class CertificateExportException extends RuntimeException {
        public CertificateExportException(String reason) {
            super(String.format("Certificate cannot be exported: '%s'.", reason));
        }

        public CertificateExportException(String reason, Exception e) {
            super(String.format("Certificate cannot be exported: '%s'.", reason), e);
        }
    }
    /**
     * Carries the caller's message and cause unchanged.
     */
    public static class CertificateLoadException extends RuntimeException {

        public CertificateLoadException(String message, Exception e) {
            super(message, e);
        }
    }

}
