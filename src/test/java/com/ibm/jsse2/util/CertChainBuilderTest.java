/*
 * Uses a TestPki root, intermediate and leaf to check CertChainBuilder. A complete chain must
 * validate, and a chain out of order or missing its intermediate must be built from a store.
 * Untrusted, empty, expired and constraint-rejected chains must be refused. The plugin
 * code-signing variant checks the last certificate against the trusted keys and builds no paths. A
 * successful validate returns the chain in order from leaf to trusted root.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.*;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CertChainBuilderTest {
    /**
     * Each test instance gets its own TestPki.
     */
    private final TestPki pki = new TestPki();
    private final X509Certificate leaf = pki.leaf, inter = pki.inter, root = pki.root;

    private X509Certificate[] validate(String variant, X509Certificate trusted, X509Certificate[] chain,
            List<X509Certificate> store) throws CertificateException {
        // Trusts exactly one certificate. The third validate argument is the algorithm
        // constraints, passed as null.
        return CertChainBuilder.getInstance(variant, List.of(trusted)).validate(chain, store, null);
    }

    @Test
    void validatesChainUpToTrustedRoot() throws Exception {
        CertChainBuilder b = CertChainBuilder.getInstance(CertChainBuilder.VAR_GENERIC, List.of(root));
        X509Certificate[] chain = { leaf, inter, root };
        assertArrayEquals(chain, b.validate(chain, null, null));
        // Of the three returned certificates, only leaf and inter count toward the path length of
        // 2.
        assertEquals(2, ((PKIXChainBuilder) b).getPathLength());

        PKIXBuilderParameters params = new PKIXBuilderParameters(Set.of(new TrustAnchor(root, null)), null);
        // Revocation checking is turned off for the PKIX parameters variant, which must still add
        // the root to a two-certificate chain.
        params.setRevocationEnabled(false);
        assertArrayEquals(chain, CertChainBuilder.getInstance(CertChainBuilder.VAR_GENERIC, params)
                .validate(new X509Certificate[] { leaf, inter }, null, null));
    }

    @Test
    void buildsChainOutOfOrderOrMissingIntermediate() throws Exception {
        X509Certificate[] expected = { leaf, inter, root };
        assertArrayEquals(expected, validate(CertChainBuilder.VAR_GENERIC, root,
                new X509Certificate[] { leaf, root, inter }, null));
        assertArrayEquals(expected, validate(CertChainBuilder.VAR_GENERIC, root,
                new X509Certificate[] { leaf }, List.of(inter)));
    }

    @Test
    void refusesBadChains() throws Exception {
        // Trusting only an unrelated certificate
        assertThrows(ChainValidationException.class, () -> validate(CertChainBuilder.VAR_GENERIC,
                new TestPki().leaf, new X509Certificate[] { leaf, inter, root }, null));
        // An empty chain is refused with a CertificateException.
        assertThrows(CertificateException.class, () -> validate(CertChainBuilder.VAR_GENERIC, root,
                new X509Certificate[0], null));

        // A leaf under the same names and keys but valid only from Y2000 to Y2001, so it is
        // expired now.
        X509Certificate expired = TestPki.cert("CN=Leaf", pki.leafKey, "CN=Inter", pki.interKey, false,
                TestPki.Y2000, TestPki.Y2001);
        X509Certificate[] chain = { expired, inter, root };
        CertChainBuilder b = CertChainBuilder.getInstance(CertChainBuilder.VAR_GENERIC, List.of(root));
        assertThrows(ChainValidationException.class, () -> b.validate(chain, null, null));
        // Moves the validation date one day (86400000 ms) past Y2000, inside the leaf's validity,
        // so the same chain now passes.
        b.setValidationDate(new Date(TestPki.Y2000.getTime() + 86400000L));
        assertArrayEquals(chain, b.validate(chain, null, null));

        // Permits every key but rejects every algorithm by name, so each signature check must
        // fail.
        AlgorithmConstraints noSignatures = new AlgorithmConstraints() {
            public boolean permits(Set<CryptoPrimitive> p, String alg, AlgorithmParameters ap) {
                return false;
            }

            public boolean permits(Set<CryptoPrimitive> p, Key key) {
                return true;
            }

            public boolean permits(Set<CryptoPrimitive> p, String alg, Key key, AlgorithmParameters ap) {
                return false;
            }
        };
        assertThrows(ChainValidationException.class, () -> CertChainBuilder
                .getInstance(CertChainBuilder.VAR_GENERIC, List.of(root))
                .validate(new X509Certificate[] { leaf, inter, root }, null, noSignatures));
    }

    @Test
    void signingVariantChecksLastCertificateAgainstTrustedKeys() throws Exception {
        String signing = CertChainBuilder.VAR_PLUGIN_CODE_SIGNING;
        X509Certificate[] chain = { leaf, inter };
        // The code-signing variant appends the trusted root after the given chain.
        assertArrayEquals(new X509Certificate[] { leaf, inter, root }, validate(signing, root, chain, null));

        // A trusted certificate with the root's name but another key did not sign inter
        X509Certificate fake = new TestPki().root;
        CertificateException e = assertThrows(ChainValidationException.class,
                () -> validate(signing, fake, chain, null));
        assertEquals(ChainValidationException.UNTRUSTED_CHAIN, e.getMessage());
        e = assertThrows(ChainValidationException.class,
                () -> validate(CertChainBuilder.VAR_GENERIC, fake, chain, null));
        assertNotEquals(ChainValidationException.UNTRUSTED_CHAIN, e.getMessage());

        // No path building for this variant: store certificates are not used
        e = assertThrows(ChainValidationException.class,
                () -> validate(signing, root, new X509Certificate[] { leaf }, List.of(inter)));
        assertEquals(ChainValidationException.UNTRUSTED_CHAIN, e.getMessage());
    }
}
