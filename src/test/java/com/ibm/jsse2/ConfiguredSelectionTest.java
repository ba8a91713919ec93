package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Security;

import org.junit.jupiter.api.Test;

/** Versions and suites chosen under the package's properties, set before the classes load. */
class ConfiguredSelectionTest {

    static {
        System.setProperty("com.ibm.jsse2.protocols", "TLSv1.2, TLSv1.1");
        System.setProperty("com.ibm.jsse2.suitePreference", "1");
        Security.setProperty("jdk.tls.disabledAlgorithms", "RC4");
    }

    @Test
    void propertyNarrowsServerVersionsAndSslv3StaysWhenAllowed() {
        assertEquals("[SSLv3, TLSv1, TLSv1.1, TLSv1.2]", VersionSet.getDefaultVersions().toString());
        assertEquals("[TLSv1.1, TLSv1.2]", VersionSet.select(false).toString());
        assertArrayEquals(new String[] { "SSLv3", "TLSv1" }, new VersionSet(new String[] { "SSL" }).toStringArray());
    }

    @Test
    void suiteBPreferenceKeepsBothGcmSuites128First() {
        CipherSuiteList list = new CipherSuiteList(CipherSuiteList.getDefault().getSuiteNames());
        list.reorderForPreference();
        assertArrayEquals(new String[] { "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384" }, list.getSuiteNames());
    }
}
