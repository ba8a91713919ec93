/*
 * Sets suitePreference to 2 before the suite classes read it. It then checks that
 * reorderForPreference moves TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 to the front of the default
 * list without adding or dropping suites.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SuiteB256PreferenceTest {

    static {
        System.setProperty("com.ibm.jsse2.suitePreference", "2");
    }

    @Test
    void putsThe256BitSuiteFirstAndKeepsTheRest() {
        CipherSuiteList list = CipherSuiteList.getDefault();
        int size = list.size();
        list.reorderForPreference();
        assertTrue(list.toString().startsWith("[TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, "), list.toString());
        assertEquals(size, list.size());
    }
}
