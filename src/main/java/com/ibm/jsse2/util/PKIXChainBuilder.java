package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

/**
 * <p>A class that provides X.509 certificate chain building using
 * {@link java.security.cert.CertPathBuilder CertPathBuilder} with optional
 * signature verification.</p>
 */
public final class PKIXChainBuilder extends CertChainBuilder {
    private static final String[] strings;
    
    static {
        // Encoded string table, decoded with a repeating five-character XOR key
        String[] encoded = {
            "W~\026\024%", "\\\005m", "W~\026\024%/\023FVhf6JG}{5eE\177{?Q]<a?W\004}y1JH}m<F", "\177<VCuap@KxjpPM{a9MC", "_\033j|",
            "Z>BFpjpWK<l\"FEhjpsoUWpSEnn=FPy}#\031\004", "\\\005m\004l}?UMxj\"\003Js{pBR}f<BFpj", "\\\005m\004l}?UMxj\"\003Js{pBR}f<BFpj", "\177<VCuap@KxjpPM{a9MC", "_\033j|",
            "W~\026\024%/\023FVhf6JG}{5eE\177{?Q]<a?W\004}y1JH}m<F", "W~\026\024%", "\\\005m", "J=SPe/3FVhf6JG}{5\003Gtn9M", "[\"VWh/1MGt`\"\003L}|pMK<l5QPui9@Ehj",
            "_\033j|", "_\033j|<\1771WL<y1OMxn$JKr/6BMpj4\031\004", "\\\005m", "\\\005m", "_\033j|",
            "\\\005m", "_\033j|<\1771WL<m%JHxf>D\004zn9OAx5p", "L?OHyl$JKr", "{<P\004oj\"UAn", "{<P\004\177c9FJh",
            "l?N\012oz>\015Jy{~PWp!3KA\177d\002FRsl1WMsa"
        };
        String[] a = new String[26];
        for (int n2 = 0; n2 < encoded.length; n2++) {
            char[] cArray = encoded[n2].toCharArray();
            int n4 = 0;
            do {
                int n3;
                switch (n4 % 5) {
                    case 0:
                        n3 = 15;
                        break;
                    case 1:
                        n3 = 80;
                        break;
                    case 2:
                        n3 = 35;
                        break;
                    case 3:
                        n3 = 36;
                        break;
                    default:
                        n3 = 28;
                        break;
                }
                cArray[n4] = (char) (cArray[n4] ^ n3);
                n4++;
            } while (n4 < cArray.length);
            a[n2] = new String(cArray).intern();
        }
        strings = a;
        revocationEnabled = AccessController.doPrivileged(new GetBooleanAction(strings[25]));
    }
    
    /** Whether revocation checking is enabled, read from a system property */
    private static final boolean revocationEnabled;

    private static final boolean useDefault = true;

    /** Factory used to generate certificate paths */
    private final CertificateFactory certFactory;
    
    /** 
     * Trusted certificates, also used for quick membership checks
     * while walking a chain.
     */
    private final Set<X509Certificate> trustedCerts;
    
    /**
     * The PKIX parameters that will be used for path building. There is a single
     * instance of this class for this builder. It is copied when used for
     * each new chain.
     */
    private final PKIXBuilderParameters pkixParams;

    /** Length of the path most recently passed to validation */
    private int pathLength = -1;

    /** keeps track of potential issuers based on their Subject DN */
    private final Map<X500Principal, List<PublicKey>> keysBySubject;

    /** if true, manually verify signatures of certificates */
    private final boolean verifySignatures;

    /**
     * <p>Creates a path builder from a collection of trusted certificates.</p>
     *
     * @param factoryType the builder type
     * @param trustAnchors the trusted certificates; used as-is if already a
     *            Set, otherwise copied into a new HashSet.
     * @throws RuntimeException if the PKIX parameters cannot be created or the
     *             CertificateFactory is not available.
     */
    PKIXChainBuilder(String factoryType, Collection<X509Certificate> trustAnchors) {
        super(strings[4], factoryType);

        // Reuse the collection if it is already a set
        if (trustAnchors instanceof Set<?>) {
            trustedCerts = (Set<X509Certificate>) trustAnchors;
        } else {
            trustedCerts = new HashSet<X509Certificate>(trustAnchors);
        }

        Set<TrustAnchor> tas = new HashSet<TrustAnchor>();
        for (X509Certificate cert : trustAnchors) {
            tas.add(new TrustAnchor(cert, null));
        }

        try {
            pkixParams = new PKIXBuilderParameters(tas, null);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(strings[5] + e.toString(), e);
        }

        applyRevocation(factoryType);

        keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate cert : trustAnchors) {
            X500Principal subject = cert.getSubjectX500Principal();
            List<PublicKey> subjectKeys;
            if (keysBySubject.containsKey(subject)) {
                subjectKeys = keysBySubject.get(subject);
            } else {
                subjectKeys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, subjectKeys);
            }
            subjectKeys.add(cert.getPublicKey());
        }
        try {
            certFactory = CertificateFactory.getInstance(strings[0], strings[1]);
        } catch (CertificateException e) {
            throw new RuntimeException(strings[2], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[6], e);
        }
        verifySignatures = factoryType.equals(strings[3]);
    }

    /**
     * <p>Creates a path builder from existing PKIX builder parameters.</p>
     *
     * @param factoryType the builder type
     * @param pbp the parameters whose trust anchors are used
     * @throws RuntimeException if the CertificateFactory is not available
     */
    PKIXChainBuilder(String factoryType, PKIXBuilderParameters pbp) {
        super(strings[9], factoryType);

        // Derive trust anchor certificate collection
        trustedCerts = new HashSet<X509Certificate>();
        for (TrustAnchor ta : pbp.getTrustAnchors()) {
            X509Certificate cert = ta.getTrustedCert();
            if (cert != null) { // Anchors given only as keys are skipped
                trustedCerts.add(cert);
            }
        }

        pkixParams = pbp;

        keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
        for (X509Certificate cert : trustedCerts) {
            X500Principal subject = cert.getSubjectX500Principal();
            List<PublicKey> subjectKeys;
            if (keysBySubject.containsKey(subject)) {
                subjectKeys = keysBySubject.get(subject);
            } else {
                subjectKeys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, subjectKeys);
            }
            subjectKeys.add(cert.getPublicKey());
        }
        try {
            certFactory = CertificateFactory.getInstance(strings[11], strings[12]);
        } catch (CertificateException e) {
            throw new RuntimeException(strings[10], e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[7], e);
        }
        verifySignatures = factoryType.equals(strings[8]);
    }

    /**
     * Returns a reference to the trusted certificates collection held
     * by this builder (not a copy).
     *
     * @return the trusted certificates used when the PKIX builder was constructed
     */
    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return trustedCerts;
    }

    /**
     * Returns the length of the path most recently passed to validation.
     *
     * @return the length of that path, or {@code -1} if no path has been
     *         passed to validation yet.
     */
    public int getPathLength() {
        return pathLength;
    }

    /**
     * Enables revocation checking according to the system property for
     * certain builder types, and disables it for all others.
     */
    private void applyRevocation(String type) {
        if (type == strings[24] || type == strings[23]) {
            pkixParams.setRevocationEnabled(revocationEnabled);
        } else {
            pkixParams.setRevocationEnabled(false);
        }
    }

    /** 
     * @return the PKIXBuilderParameters used for path building
     */
    public PKIXBuilderParameters getParameters() {
        return pkixParams;
    }

    /**
     * <p>Builds and validates a chain for the given certificates. The chain is
     * walked towards a trusted certificate where possible; otherwise path
     * construction is left to the {@link java.security.cert.CertPathBuilder
     * CertPathBuilder}.</p>
     */
    @Override
    X509Certificate[] buildChain(X509Certificate[] chain,
                                 Collection<X509Certificate> storeCerts,
                                 AlgorithmConstraints algorithmConstraints,
                                 Object certificateExtension) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException(strings[13]);
        }
        // Work on a copy so that the shared parameters stay unchanged
        PKIXBuilderParameters builderParameters = (PKIXBuilderParameters) pkixParams.clone();
        
        if (algorithmConstraints != null) {
            // Apply algorithm constraints checking by inserting a custom checker
            builderParameters.addCertPathChecker(new AlgorithmChecker(algorithmConstraints));
        }

        // Walk the chain as long as each subject matches the previous issuer
        X500Principal previousIssuer = null;
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            X500Principal subject = cert.getSubjectX500Principal();
            if (i != 0 && !subject.equals(previousIssuer)) {
                // Chain is not in order: give it to full PKIX path building
                return buildPath(chain, storeCerts, builderParameters);
            }

            if (trustedCerts.contains(cert)
                    || (keysBySubject.containsKey(subject)
                        && keysBySubject.get(subject).contains(cert.getPublicKey()))) {
                // Reached a trusted certificate
                if (i == 0) {
                    return new X509Certificate[] { chain[0] };
                }
                X509Certificate[] candidatePath = new X509Certificate[i];
                System.arraycopy(chain, 0, candidatePath, 0, i);
                return validatePath(candidatePath, builderParameters);
            }

            previousIssuer = cert.getIssuerX500Principal();
        }

        X509Certificate last = chain[chain.length - 1];
        X500Principal lastIssuer = last.getIssuerX500Principal();
        if (keysBySubject.containsKey(lastIssuer)) {
            List<PublicKey> certKeys = keysBySubject.get(lastIssuer);
            if (isSignedByAny(certKeys, last)) {
                // The last certificate was issued by a trusted certificate
                return validatePath(chain, builderParameters);
            }
        }

        if (!verifySignatures) {
            return buildPath(chain, storeCerts, builderParameters);
        }

        if (chain.length > 1) {
            // Validate the rest of the chain with its last certificate as the only anchor
            X509Certificate[] candidatePath = new X509Certificate[chain.length - 1];
            System.arraycopy(chain, 0, candidatePath, 0, candidatePath.length);
            try {
                builderParameters.setTrustAnchors(Collections.singleton(
                    new TrustAnchor(chain[chain.length-1], null)));
            } catch (InvalidAlgorithmParameterException iape) {
                throw new CertificateException(iape);
            }
            validatePath(candidatePath, builderParameters);
        }
        // The chain does not lead to a trusted certificate
        throw new ChainValidationException(ChainValidationException.UNTRUSTED_CHAIN);
    }

    /**
     * Return true if any of certKeys signed the certificate, or if
     * signatures are not verified by this builder.
     * @param certKeys The public keys to try and verify cert
     * @param cert the certificate to validate
     */
    private boolean isSignedByAny(List<PublicKey> certKeys, X509Certificate cert) {
        if (verifySignatures) {
            for (PublicKey certKey : certKeys) {
                try {
                    cert.verify(certKey);
                    return true;
                } catch (Exception e) {
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Creates a new array of {@code X509Certificate} objects containing the
     * objects of the {@code CertPath}, and adds the {@code TrustAnchor}'s
     * cert to the end.
     *
     * @param path the {@code CertPath} to add the cert to.
     * @param ta the {@code TrustAnchor} holding the {@code X509Certificate}
     * @throws CertificateException if the {@code X509Certificate} of the {@code TrustAnchor} is null.
     *
     * @return an array of {@code X509Certificates} containing the certs from the CertPath,
     * with the cert from the {@code TrustAnchor} added to the end.
     */
    private static X509Certificate[] appendTrustAnchor(CertPath path, TrustAnchor ta)
                                                                    throws CertificateException {
        @SuppressWarnings("unchecked")
        List<X509Certificate> certs = (List<X509Certificate>) path.getCertificates();
        X509Certificate[] newChain = new X509Certificate[certs.size() + 1];
        certs.toArray(newChain);
        X509Certificate anchorCert = ta.getTrustedCert();
        if (anchorCert != null)
            newChain[newChain.length - 1] = anchorCert;
        else
            throw new ChainValidationException(strings[14]);
        return newChain;
    }

    /**
     * Sets the configured X.509 verification date for future
     * certificate validations, if configured.
     */
    private void applyDate(PKIXBuilderParameters params) {
        if (validationDate != null) {
            params.setDate(validationDate);
        }
    }

    /**
     * Validates an X.509 certificate chain and returns it with the
     * trust anchor's certificate appended.
     *
     * @param candidatePath the certificates to validate
     * @param buildParams the parameters used for validation
     * @return the validated chain followed by the trust anchor's certificate
     * @throws CertificateException if the chain cannot be validated
     */
    private X509Certificate[] validatePath(X509Certificate[] candidatePath,
                                           PKIXBuilderParameters buildParams) throws CertificateException {
        try {
            applyDate(buildParams);

            final CertPathValidator validator;
            validator = CertPathValidator.getInstance(strings[15], strings[17]);
            CertPath path = certFactory.generateCertPath(Arrays.asList(candidatePath));
            pathLength = candidatePath.length;
            PKIXCertPathValidatorResult result =
                (PKIXCertPathValidatorResult) validator.validate(path, buildParams);
            return appendTrustAnchor(path, result.getTrustAnchor());
        } catch (GeneralSecurityException gex) {
            throw new ChainValidationException(strings[16] + gex.toString(), gex);
        }
    }

    /**
     * Performs path building with a {@link java.security.cert.CertPathBuilder
     * CertPathBuilder}, targeting the first certificate of the chain. The
     * supplied chain and the optional store certificates are offered to the
     * builder through a collection cert store.
     *
     * @param chain certificates to seed path building with
     * @param storeCerts additional certificates for the path, may be null
     * @param buildParams the parameters used for path building
     * @return the built chain with the trust anchor's certificate added
     * @throws CertificateException if no valid path can be built
     */
    private X509Certificate[] buildPath(X509Certificate[] chain,
                                        Collection<X509Certificate> storeCerts,
                                        PKIXBuilderParameters buildParams) throws CertificateException {
        applyDate(buildParams);

        try {
            // Request a specific certificate as the path target
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(chain[0]);
            buildParams.setTargetCertConstraints(target);

            // Offer the chain and the store certificates to the builder
            Collection<Object> allCerts = new ArrayList<Object>();
            allCerts.addAll(Arrays.asList(chain));
            if (storeCerts != null) {
                allCerts.addAll(storeCerts);
            }
            buildParams.addCertStore(CertStore.getInstance(strings[22],
                new CollectionCertStoreParameters(allCerts), strings[18]));

            final CertPathBuilder builder;
            builder = CertPathBuilder.getInstance(strings[19], strings[20]);
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(buildParams);
            final CertPath path = result.getCertPath();
            return appendTrustAnchor(path, result.getTrustAnchor());
        } catch (GeneralSecurityException gex) { // includes CertificateException
            throw new ChainValidationException(strings[21] + gex.toString(), gex);
        }
    }
}
