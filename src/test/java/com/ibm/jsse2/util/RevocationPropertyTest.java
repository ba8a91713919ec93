/*
 * Sets the checkRevocation property to true before any test runs, then checks that the chain
 * builder's PKIX parameters turn revocation on for the TLS client and server variants only.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class RevocationPropertyTest {
    static {
        System.setProperty("com.sun.net.ssl.checkRevocation", "true");
    }

    private static boolean revocation(String variant) {
        // The cast makes the test fail if getInstance does not return a PKIXChainBuilder; each
        // call uses a fresh TestPki root as the only trust anchor.
        return ((PKIXChainBuilder) CertChainBuilder.getInstance(variant, List.of(new TestPki().root)))
                .getParameters().isRevocationEnabled();
    }

    @Test
    void propertyAppliesOnlyToTlsVariants() {
        assertTrue(revocation(CertChainBuilder.VAR_TLS_CLIENT));
        assertTrue(revocation(CertChainBuilder.VAR_TLS_SERVER));
        assertFalse(revocation(CertChainBuilder.VAR_GENERIC));
        assertFalse(revocation(CertChainBuilder.VAR_PLUGIN_CODE_SIGNING));
    }
}
