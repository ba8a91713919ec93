/*
 * Checks how VersionSet turns protocol names into a sorted set of versions: the default sets,
 * explicit names, range names such as TLS, SSL and SSL_TLSv2, and the error messages for names it
 * cannot enable. SSLv3 never appears, and SSLv2Hello is accepted alongside others but never
 * listed.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VersionSetTest {

    private static final ProtocolVersion[] TLS = { ProtocolVersion.TLS_V1, ProtocolVersion.TLS_V1_1, ProtocolVersion.TLS_V1_2 };

    @Test
    void choosesVersionsFromNamesAndDefaults() {
        // the JDK's disabled list holds SSLv3, so no default set has it
        for (VersionSet set : new VersionSet[] { VersionSet.getDefaultVersions(), VersionSet.select(true), VersionSet.select(false) }) {
            assertArrayEquals(TLS, set.getVersions().toArray());
        }
        // The input order and SSLv2Hello do not affect the result: minVersion and maxVersion come
        // from the real versions, and the string array is sorted ascending.
        VersionSet set = new VersionSet(new String[] { "TLSv1.2", "SSLv2Hello", "TLSv1" });
        assertEquals(ProtocolVersion.TLS_V1, set.minVersion);
        assertEquals(ProtocolVersion.TLS_V1_2, set.maxVersion);
        assertArrayEquals(new String[] { "TLSv1", "TLSv1.2" }, set.toStringArray());
        assertFalse(set.contains(ProtocolVersion.TLS_V1_1));
        // floor returns the highest contained version not above its argument, or null if every
        // contained version is higher.
        assertEquals(ProtocolVersion.TLS_V1, set.floor(ProtocolVersion.TLS_V1_1));
        assertNull(set.floor(ProtocolVersion.SSL_V3));
        assertFalse(VersionSet.selectContains(set, true));
        assertTrue(VersionSet.selectContains(new VersionSet(new String[] { "SSL_TLSv2" }), false));
    }

    @Test
    void expandsRangeNamesAndDropsDisabledSslv3() {
        // Both TLS and SSL yield only TLSv1; no SSLv3 is included.
        assertArrayEquals(new String[] { "TLSv1" }, new VersionSet(new String[] { "TLS" }).toStringArray());
        assertArrayEquals(new String[] { "TLSv1" }, new VersionSet(new String[] { "SSL" }).toStringArray());
        assertArrayEquals(TLS, new VersionSet(new String[] { "SSL_TLSv2", "TLSv1.1" }).getVersions().toArray());
        // An empty array gives an empty set without an error, unlike an array holding only
        // SSLv2Hello.
        assertTrue(new VersionSet(new String[0]).getVersions().isEmpty());
    }

    @Test
    void refusesWhatItCannotEnable() {
        assertMessage("Foo is not a supported protocol name", new String[] { "TLSv1", "Foo" });
        assertMessage("Protocol name is null", new String[] { null });
        assertMessage("Protocol names array is null", null);
        assertMessage("SSLv2Hello cannot be enabled by itself", new String[] { "SSLv2Hello" });
        assertMessage("SSLv3 is disabled and no other protocol is enabled", new String[] { "SSLv3" });
    }

    private static void assertMessage(String message, String[] names) {
        // The exception text must match exactly.
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> new VersionSet(names)).getMessage());
    }
}
