/*
 * Integration tests for As2CertService against an in-memory H2 database and classpath test
 * resources. Before each test the database property is set, a new Spring context supplies the
 * service, the schema is dropped and a private entry own and a public entry partner are imported,
 * so each test starts from those two rows. Helpers run raw SQL on the same URL, load resources and
 * reduce search results to alias lists. The SSL test also changes the JVM default SSLContext.
 */
package de.ei.eas2.db;

import de.ei.eas2.api.v2.certificate.CertificateSearchRequest;
import de.ei.eas2.api.v2.certificate.CertificateUpdateRequest;
import de.ei.eas2.api.v2.rest.Order;
import de.ei.eas2.api.v2.rest.Pageable;
import de.ei.eas2.db.As2CertService.CertificateExportException;
import de.ei.eas2.db.As2CertService.CertificateImportException;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.rest.service.v2.certificate.CertificateNotFoundException;

import java.io.File;
import java.security.KeyStore;
import java.sql.DriverManager;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.jupiter.api.Assertions.*;

class As2CertServiceTest {

    static final String URL = "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1";
    As2CertService service;

    @BeforeEach
    void importBoth() throws Exception {
        // Set before the service connects, since Database reads the property on every connect.
        System.setProperty("eas2.db.url", URL);
        service = new AnnotationConfigApplicationContext(As2CertService.class).getBean(As2CertService.class);
        // The tables come back because Database runs the INIT script on each new connection,
        // before the imports below.
        sql("DROP ALL OBJECTS");
        service.createPrivateAs2Cert("own", file("own.jks"), "secret", "ops@own", "our key");
        // The description holds a percent sign and an apostrophe so the full-text test can check
        // that both match as plain characters.
        service.createPublicAs2Cert("partner", file("partner.cer"), false, "it@partner", "50% o'clock");
    }

    @Test
    void listsFiltersSortsAndPages() throws Exception {
        // Links partner id P1 to alias partner, which the partnerId filter is expected to find.
        sql("INSERT INTO PARTNER_CERT VALUES ('P1', 'partner')");
        // Each stored name equals its certificate's CN, so names are taken from the certificate on
        // import.
        service.getAs2Certs(null, null).forEach(cert -> assertEquals(cert.getName(), cert.getCert().getDnCN()));
        assertEquals(List.of("partner"), search(r -> r.setFulltext("50% o'")));
        // "5%0" would match "50% o'clock" if % acted as a LIKE wildcard, so the empty result shows
        // it is matched literally.
        assertEquals(List.of(), search(r -> r.setFulltext("5%0")));
        assertEquals(List.of("partner"), search(r -> r.setPartnerId("P1")));
        // Sorting names descending gives Partner, then Own Key; size 1 at offset 1 keeps only the
        // second row, own.
        assertEquals(List.of("own"), aliases(null, new Pageable(1, 1, new Order("name", Order.Direction.DESC))));
    }

    @Test
    void getsAndDeletesCertificate() throws Exception {
        assertEquals("Own Key", service.getAs2Cert("own").getCert().getDnCN());
        service.deleteAs2Cert("own");
        // A missing alias gives null from getAs2Cert, while getAs2CertRequired throws.
        assertNull(service.getAs2Cert("own"));
        assertThrows(CertificateNotFoundException.class, () -> service.getAs2CertRequired("own"));
    }

    @Test
    void updatesCertificate() throws Exception {
        // A second private entry from the same keystore shows which alias ends up holding each
        // default.
        service.createPrivateAs2Cert("own2", file("own.jks"), "secret", null, null);
        service.updateAs2Cert("own", new CertificateUpdateRequest(true, true, "new@own", "new"));
        // own2 takes the first default, which clears DFLT1 on own while own keeps DFLT2.
        service.updateAs2Cert("own2", new CertificateUpdateRequest(true, null, null, null));
        // The asserts show this request moves neither default to the public partner: own keeps
        // DFLT2 and own2 stays the only row with DFLT1.
        service.updateAs2Cert("partner", new CertificateUpdateRequest(true, true, null, null));
        As2Cert own = service.getAs2Cert("own");
        // E-mail and description come from own's own request; dflt1 0 and dflt2 1 follow from the
        // three updates above.
        assertEquals(List.of("new@own", "new", 0, 1), List.of(own.getEmailOCert(), own.getCommentCert(), own.getDflt1(), own.getDflt2()));
        assertEquals(List.of("own2"), search(r -> r.setDefaultFlag(true)));
    }

    @Test
    void importsAndExportsPrivateCertificate() {
        As2Cert own = service.getAs2Cert("own");
        assertEquals(List.of(1, "Own Key", "ops@own"), List.of(own.getPriv(), own.getName(), own.getEmailOCert()));
        // Exports own's key entry as a keystore protected by the new password.
        MockMultipartFile exported = new MockMultipartFile("exported", service.exportPrivateKey("own", "other"));
        // Importing the export under that password yields the same certificate under a new alias.
        assertEquals(own.getCert().getCert(), service.createPrivateAs2Cert("again", exported, "other", null, null).getCert().getCert());
        // Importing certonly.p12 as a private entry must fail with CertificateImportException.
        assertThrows(CertificateImportException.class, () -> service.createPrivateAs2Cert("x", file("certonly.p12"), "secret", null, null));
    }

    @Test
    void importsAndExportsPublicCertificateAsDerOrPem() throws Exception {
        // DER export must reproduce the imported file byte for byte.
        assertArrayEquals(file("partner.cer").getBytes(), service.exportPublicKey("partner", As2CertService.PublicKeyFormat.DER));
        // The default-format export imports back as a new public entry with a null reply flag,
        // giving priv 0 and a name taken from the CN.
        As2Cert pem = service.createPublicAs2Cert("pem", new MockMultipartFile("pem", service.exportPublicKey("partner", null)), null, null, null);
        assertEquals(List.of(0, "Partner"), List.of(pem.getPriv(), pem.getName()));
        // An unknown alias fails with CertificateExportException instead of returning null.
        assertThrows(CertificateExportException.class, () -> service.exportPublicKey("none", null));
    }

    @Test
    void importsCertificateReply() throws Exception {
        // Marks every row alarmed so the test can see the reply import reset the flag.
        sql("UPDATE AS2CERT SET ALARMED = 1");
        // partner.cer is refused as a reply for own.
        assertThrows(CertificateImportException.class, () -> service.createPublicAs2Cert("own", file("partner.cer"), true, null, null));
        // reply.cer is accepted; the stored leaf is then issued by the CA and ALARMED is back to
        // 0.
        As2Cert own = service.createPublicAs2Cert("own", file("reply.cer"), true, null, null);
        assertEquals(List.of("CN=Example CA", 0), List.of(own.getCert().getCert().getIssuerX500Principal().getName(), own.getAlarmed()));
    }

    @Test
    void trustsImportedCertificateForSsl() throws Exception {
        // Without partner, the trust set that refreshSSLTrustInfo builds lacks the certificate the
        // test server presents.
        service.deleteAs2Cert("partner");
        eas2s.refreshSSLTrustInfo();
        assertThrows(SSLException.class, this::handshake);
        // No explicit refresh follows, so the second handshake passes only if the import itself
        // updates the default SSLContext.
        service.createPublicAs2Cert("partner", file("partner.cer"), false, null, null);
        handshake();
    }

    /**
     * Serves partner.p12 from a background thread and connects with the JVM default SSLContext, so
     * the handshake succeeds only if that context trusts the server's certificate.
     */
    void handshake() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        // This KeyStore.getInstance overload detects the keystore type from the file's content.
        keys.init(KeyStore.getInstance(new File("src/test/resources/partner.p12"), "secret".toCharArray()), "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port; try-with-resources closes the server socket
        // even when the client handshake throws.
        try (var server = context.getServerSocketFactory().createServerSocket(0)) {
            Executors.newSingleThreadExecutor().submit(() -> {
                ((SSLSocket) server.accept()).startHandshake();
                return null;
            });
            ((SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket("localhost", server.getLocalPort())).startHandshake();
        }
    }

    MockMultipartFile file(String name) throws Exception {
        // Loads the resource from the classpath root and reads the stream fully into the mock
        // upload.
        return new MockMultipartFile(name, getClass().getResourceAsStream("/" + name));
    }

    void sql(String sql) throws Exception {
        // Uses its own connection to the same named in-memory database, which DB_CLOSE_DELAY=-1
        // keeps visible to the service's connections.
        DriverManager.getConnection(URL).createStatement().execute(sql);
    }

    /**
     * A null request or pageable is passed on unchanged for unfiltered or unpaged listing.
     */
    List<String> aliases(CertificateSearchRequest request, Pageable pageable) {
        return service.getAs2Certs(request, pageable).stream().map(As2Cert::getAlias).toList();
    }

    /**
     * Starts from an empty request, so only the fields the lambda sets filter the result, which
     * comes back unpaged.
     */
    List<String> search(Consumer<CertificateSearchRequest> filter) {
        CertificateSearchRequest request = new CertificateSearchRequest();
        filter.accept(request);
        return aliases(request, null);
    }
}
