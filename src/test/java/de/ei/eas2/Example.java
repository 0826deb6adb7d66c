/*
 * Command-line demo that imports a private keystore as mykey and a partner certificate as partner,
 * lists every stored entry with its name, private flag and both default flags, then prints the
 * partner certificate exported in the service's default format.
 */
package de.ei.eas2;

import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.As2CertService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockMultipartFile;

/** Args: keystore, its password, certificate file. */
public class Example {

    public static void main(String[] args) throws Exception {
        // putIfAbsent keeps an eas2.db.url set on the command line; otherwise a private in-memory
        // H2 database is used, which DB_CLOSE_DELAY=-1 keeps alive between Database's per-call
        // connections.
        System.getProperties().putIfAbsent("eas2.db.url", "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        var service = new AnnotationConfigApplicationContext(As2CertService.class).getBean(As2CertService.class);
        service.createPrivateAs2Cert("mykey", new MockMultipartFile("key", Files.readAllBytes(Path.of(args[0]))), args[1], null, null);
        service.createPublicAs2Cert("partner", new MockMultipartFile("cert", Files.readAllBytes(Path.of(args[2]))), false, null, null);
        for (As2Cert cert : service.getAs2Certs(null, null)) {
            System.out.printf("%s: %s, private %d, default %d/%d%n", cert.getAlias(), cert.getName(), cert.getPriv(), cert.getDflt1(), cert.getDflt2());
        }
        // A null format selects the service default; new String decodes the bytes with the
        // platform charset for printing.
        System.out.print(new String(service.exportPublicKey("partner", null)));
    }
}
