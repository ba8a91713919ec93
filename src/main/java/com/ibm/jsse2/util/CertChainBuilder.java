/*
 * Provides the entry point for chain validation. getInstance builds a PKIXChainBuilder from either
 * trusted certificates or PKIX builder parameters. validate hands the chain, the extra
 * certificates and the constraints to the subclass's buildChain. The variant string, one of the
 * VAR_ constants, stays with the builder for its life.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Builds and validates X.509 certificate chains up to trusted certificates.
 * The variant names what the chain is for.
 */
public abstract class CertChainBuilder {

    public static final String VAR_GENERIC = "generic";
    public static final String VAR_TLS_CLIENT = "tls client";
    public static final String VAR_TLS_SERVER = "tls server";
    /** Also checks the last certificate's signature against the trusted keys. */
    public static final String VAR_PLUGIN_CODE_SIGNING = "plugin code signing";

    /**
     * Both are set once, by the subclass through the constructor.
     */
    final String type;
    final String variant;
    /** The time to validate at, null for now. */
    volatile Date validationDate;

    CertChainBuilder(String type, String variant) {
        this.type = type;
        this.variant = variant;
    }

    public static CertChainBuilder getInstance(String variant, Collection<X509Certificate> trustedCerts) {
        // Each call builds a new builder.
        return new PKIXChainBuilder(variant, trustedCerts);
    }

    public static CertChainBuilder getInstance(String variant, PKIXBuilderParameters params) {
        return new PKIXChainBuilder(variant, params);
    }

    public void setValidationDate(Date validationDate) {
        this.validationDate = validationDate;
    }

    public abstract Collection<X509Certificate> getTrustedCertificates();

    /**
     * Returns the chain validated, from the first certificate to the trusted one.
     *
     * @param storeCerts further certificates that may complete the chain, or null
     * @param constraints the algorithm constraints the chain must meet, or null
     */
    public final X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> storeCerts,
            AlgorithmConstraints constraints) throws CertificateException {
        // The certificate extension argument is always null from this entry point.
        return buildChain(chain, storeCerts, constraints, null);
    }

    abstract X509Certificate[] buildChain(X509Certificate[] chain, Collection<X509Certificate> storeCerts,
            AlgorithmConstraints algorithmConstraints, Object certificateExtension) throws CertificateException;
}
