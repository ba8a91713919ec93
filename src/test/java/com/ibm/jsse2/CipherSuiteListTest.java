/*
 * Checks how CipherSuiteList picks suites: the default and strong lists, lists named explicitly,
 * rejected names, and suites dropped by the jdk.tls.disabledAlgorithms security property.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Security;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CipherSuiteListTest {

    @Test
    void choosesAvailableAllowedSuitesBestFirst() {
        CipherSuiteList all = CipherSuiteList.getDefault();
        CipherSuiteList strong = CipherSuiteList.getStrong();
        assertTrue(all.hasEcdhSuite());
        // The default list is ordered best first, so the strongest ECDHE_ECDSA GCM suite leads.
        assertEquals("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", all.getSuiteNames()[0]);
        assertTrue(all.contains(CipherSuite.forName("TLS_RSA_WITH_AES_128_CBC_SHA")));
        assertFalse(strong.contains(CipherSuite.forName("TLS_RSA_WITH_AES_128_CBC_SHA")));
        // NULL suites are left out of the default list but kept when named, as the named list
        // below shows.
        assertFalse(all.contains(CipherSuite.forName("SSL_RSA_WITH_NULL_SHA")));
        // Every strong suite must also be a default one.
        assertTrue(Arrays.asList(all.getSuiteNames()).containsAll(Arrays.asList(strong.getSuiteNames())));
        for (CipherSuite cs : all.getSuites()) {
            assertTrue(cs.priority >= 1 && cs.allowed);
        }
        CipherSuiteList named = new CipherSuiteList(new String[] { "SSL_RSA_WITH_NULL_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA" });
        // Named lists keep the order given.
        assertArrayEquals(new String[] { "SSL_RSA_WITH_NULL_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA" }, named.getSuiteNames());
        assertFalse(named.hasEcdhSuite());
    }

    @Test
    void refusesUnsupportedNames() {
        assertEquals("Cipher suite TLS_FOO is not supported", assertThrows(IllegalArgumentException.class,
                () -> new CipherSuiteList(new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_FOO" })).getMessage());
        assertThrows(IllegalArgumentException.class, () -> new CipherSuiteList((String[]) null));
        // An id with no supported suite behind it is refused as well.
        assertThrows(IllegalArgumentException.class, () -> new CipherSuiteList(CipherSuite.forId(0x13, 0x01)));
    }

    @Test
    void leavesOutSuitesWithADisabledPart() {
        // Saved so the finally block can put the property back.
        String before = Security.getProperty("jdk.tls.disabledAlgorithms");
        try {
            Security.setProperty("jdk.tls.disabledAlgorithms", "DHE, AES_256_GCM, SHA384 keySize < 1");
            // reset drops the cached lists so the new property takes effect.
            CipherSuiteList.reset();
            for (String name : CipherSuiteList.getDefault().getSuiteNames()) {
                assertFalse(name.contains("_DHE_") || name.contains("AES_256_GCM") || name.endsWith("SHA384"), name);
            }
            // Suites that share no disabled part stay in the list.
            assertTrue(CipherSuiteList.getDefault().contains(CipherSuite.forName("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256")));
        } finally {
            Security.setProperty("jdk.tls.disabledAlgorithms", before);
            // Reset again so later tests see lists built from the restored property.
            CipherSuiteList.reset();
        }
    }
}
