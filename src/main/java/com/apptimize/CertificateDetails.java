package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

// The properties of a signing certificate, as the data of its error report.
final class CertificateDetails extends HashMap<String, Object> {
    // hidden strings
    private static final String[] KEYS = {"", "", ""};

    /**
     * Subject and issuer use the default form of getName; the serial number is written in decimal.
     */
    CertificateDetails(X509Certificate certificate) {
        put(KEYS[0], certificate.getSubjectX500Principal().getName());
        put(KEYS[1], certificate.getIssuerX500Principal().getName());
        put(KEYS[2], certificate.getSerialNumber().toString());
    }
}
