/*
 * Checks version, suite and certificate type choices under fixed settings: protocols limited to
 * TLS 1.2 and 1.1, suite preference 1, restricted mode, and RC4 disabled.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Security;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

/** Versions, suites and certificate types chosen under the package's properties, set before the classes load. */
class ConfiguredSelectionTest {

    static {
        // Listed highest first; the selected set below is still reported lowest first.
        System.setProperty("com.ibm.jsse2.protocols", "TLSv1.2, TLSv1.1");
        System.setProperty("com.ibm.jsse2.suitePreference", "1");
        System.setProperty("com.ibm.jsse2.restricted", "true");
        Security.setProperty("jdk.tls.disabledAlgorithms", "RC4");
    }

    @Test
    void propertyNarrowsServerVersionsAndSslv3StaysWhenAllowed() {
        assertEquals("[SSLv3, TLSv1, TLSv1.1, TLSv1.2]", VersionSet.getDefaultVersions().toString());
        // select(false) gives the server versions, narrowed to what the protocols property allows.
        assertEquals("[TLSv1.1, TLSv1.2]", VersionSet.select(false).toString());
        // The name SSL expands to both SSLv3 and TLSv1.
        assertArrayEquals(new String[] { "SSLv3", "TLSv1" }, new VersionSet(new String[] { "SSL" }).toStringArray());
    }

    @Test
    void suiteBPreferencePutsBothGcmSuitesFirstAndKeepsTheRest() {
        // A copy, so reordering leaves the default list alone.
        CipherSuiteList list = new CipherSuiteList(CipherSuiteList.getDefault().getSuiteNames());
        String[] before = list.getSuiteNames();
        list.reorderForPreference();
        String[] after = list.getSuiteNames();
        assertEquals("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", after[0]);
        assertEquals("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", after[1]);
        // Reordering moves suites but neither adds nor drops any.
        assertEquals(java.util.Set.of(before), java.util.Set.of(after));
        assertEquals(before.length, after.length);
    }

    @Test
    void restrictedModeRequestsRsaDssAndEcdsaCertificates() throws Exception {
        // Restricted mode adds type 64 to the types 1 and 2 that the request in
        // HandshakeMessagesTest carries.
        assertArrayEquals(new byte[] { 1, 2, 64 }, new HandshakeMessage.CertificateRequest(new X509Certificate[0],
                CipherSuite.Kind.K_RSA, null, ProtocolVersion.TLS10).certificateTypes);
    }
}
