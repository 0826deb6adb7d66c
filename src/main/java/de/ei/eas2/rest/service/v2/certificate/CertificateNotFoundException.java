/*
 * Unchecked error whose message names the alias that was not found.
 */
package de.ei.eas2.rest.service.v2.certificate;

public class CertificateNotFoundException extends RuntimeException {
    public CertificateNotFoundException(String alias) {
        super("Certificate not found: " + alias);
    }
}
