/*
 * Signals a failed chain build or check and offers UNTRUSTED_CHAIN as a ready message. Being a
 * CertificateException, it fits validate's throws clause.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;

/**
 * A certificate chain that could not be built or validated.
 */
public class ChainValidationException extends CertificateException {

    private static final long serialVersionUID = 1L;

    public static final String UNTRUSTED_CHAIN = "Untrusted certificate chain";

    public ChainValidationException(String message) {
        super(message);
    }

    public ChainValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
