/*
 * Checks Finished verify data for each version against fixed values. It then sends that data
 * through encode and parse and verifies it as the peer would. Changing the side, the transcript or
 * the master secret must make verification fail.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class FinishedTest {

    private static final CipherSuite SUITE = CipherSuite.forName("TLS_RSA_WITH_AES_256_GCM_SHA384");
    private static final SecretKey MASTER = new SecretKeySpec(new byte[48], "TlsMasterSecret");

    /**
     * Each call builds a fresh transcript, so every check sees exactly the given bytes.
     */
    private static HandshakeHashes hashes(String messages) {
        HandshakeHashes hashes = new HandshakeHashes(SUITE);
        hashes.writeBytes(messages.getBytes());
        return hashes;
    }

    /** Client verify data over "hello" with an all-zero master secret, computed independently. */
    @Test
    void peerVerifiesTheFinishedMessage() throws Exception {
        // SSLv3 verify data is 36 bytes, or 72 hex digits, while the TLS versions give 12 bytes.
        // TLS 1.0 and 1.1 expect the same value and TLS 1.2 a different one.
        String[][] cases = { { "SSLv3", "6580d3f3ff871d477eb212bfe9ba2e2097a4ca7f64c8048c700d0b3ccef197ea1aefeba6" },
                { "TLSv1", "2b7f7e3f8effccba13c12935" }, { "TLSv1.1", "2b7f7e3f8effccba13c12935" },
                { "TLSv1.2", "69182bd137396ab3a2bc36bc" } };
        for (String[] c : cases) {
            ProtocolVersion v = ProtocolVersion.parse(c[0]);
            HandshakeMessage.Finished mine = new HandshakeMessage.Finished(v, hashes("hello"), HandshakeMessage.Finished.CLIENT, MASTER, SUITE);
            assertEquals(c[1], HexFormat.of().formatHex(mine.getVerifyData()), c[0]);
            // body drops the 4-byte handshake header, so the data is parsed as a received message
            // would be.
            HandshakeMessage.Finished peers = new HandshakeMessage.Finished(v, HandshakeMessagesTest.body(HandshakeMessagesTest.encode(mine)), SUITE);
            assertTrue(peers.verify(hashes("hello"), HandshakeMessage.Finished.CLIENT, MASTER));
            // Same transcript, wrong side.
            assertFalse(peers.verify(hashes("hello"), HandshakeMessage.Finished.SERVER, MASTER));
            assertFalse(peers.verify(hashes("hellp"), HandshakeMessage.Finished.CLIENT, MASTER));
            assertFalse(peers.verify(hashes("hello"), HandshakeMessage.Finished.CLIENT, new SecretKeySpec(new byte[] { 1 }, "TlsMasterSecret")));
        }
    }
}
