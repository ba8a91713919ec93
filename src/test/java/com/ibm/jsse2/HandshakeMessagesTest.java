/*
 * Checks handshake messages by encoding them, parsing the body back and encoding again, expecting
 * the same bytes. The encode and body helpers form that loop. Hex checks pin down the extension
 * layout, and malformed inputs check which exception each parser throws.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import com.ibm.jsse2.util.TestPki;

import org.junit.jupiter.api.Test;

class HandshakeMessagesTest {

    private static final SecureRandom random = new SecureRandom();

    /**
     * Returns the whole message, header included.
     */
    static byte[] encode(HandshakeMessage message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.write(new HandshakeOutput(out));
        return out.toByteArray();
    }

    static HandshakeInput body(byte[] message) {
        // Skips the type byte and the 3-byte length.
        return new HandshakeInput(Arrays.copyOfRange(message, 4, message.length));
    }

    @Test
    void helloMessagesCrossTheWire() throws Exception {
        HandshakeMessage.ClientHello hello = new HandshakeMessage.ClientHello(random, ProtocolVersion.TLS12,
                new SessionId(new byte[] { 1, 2, 3 }), CipherSuiteList.getDefault());
        hello.addServerNames(List.of(new SNIHostName("example.com")));
        hello.addSignatureAlgorithms(List.of(SignatureAndHashAlgorithm.create(4, 1, 1)));
        byte[] wire = encode(hello);
        // Type 1 is ClientHello.
        assertEquals(1, wire[0]);
        // The body length excludes the 4-byte header.
        HandshakeMessage.ClientHello read = new HandshakeMessage.ClientHello(body(wire), wire.length - 4);
        assertEquals(ProtocolVersion.TLS12, read.version);
        assertArrayEquals(hello.random.bytes, read.random.bytes);
        assertArrayEquals(CipherSuiteList.getDefault().getSuiteNames(), read.getCipherSuites().getSuiteNames());
        assertArrayEquals(wire, encode(read)); // session id, compression and extensions too
        String hex = java.util.HexFormat.of().formatHex(wire);
        // Groups are type 000a with length 8, holding a 6-byte list of 0017 0018 0019. Point
        // formats are type 000b with length 2, holding one format, 00.
        assertTrue(hex.contains("000a00080006001700180019000b00020100"), hex); // groups, point formats
        // The hello ends with server_name, type 0 and length 16, holding the 14-byte entry for
        // example.com. Then comes signature_algorithms, type 000d, with the one scheme 0401.
        assertTrue(hex.endsWith("00000010000e00000b6578616d706c652e636f6d000d000400020401"), hex);

        HandshakeMessage.ServerHello server = new HandshakeMessage.ServerHello();
        server.version = ProtocolVersion.TLS11;
        server.random = new HandshakeRandom(random);
        server.sessionId = new SessionId(new byte[32]);
        server.cipherSuite = CipherSuite.forName("TLS_RSA_WITH_AES_128_CBC_SHA");
        wire = encode(server);
        HandshakeMessage.ServerHello serverRead = new HandshakeMessage.ServerHello(body(wire), wire.length - 4);
        // Parsing returns the same suite instance that forName gave.
        assertSame(server.cipherSuite, serverRead.cipherSuite);
        assertArrayEquals(wire, encode(serverRead));
        // HelloRequest is type 0 with an empty body, and ServerHelloDone is type 14.
        assertArrayEquals(new byte[] { 0, 0, 0, 0 }, encode(new HandshakeMessage.HelloRequest(body(new byte[4]))));
        assertArrayEquals(new byte[] { 14, 0, 0, 0 }, encode(new HandshakeMessage.ServerHelloDone(body(new byte[4]))));
    }

    @Test
    void cipherSuiteListWireRules() throws Exception {
        // A list length of 4 holds two suites, 002F and 1301. The second has no supported suite
        // behind it but is kept.
        CipherSuiteList list = new CipherSuiteList(new HandshakeInput(new byte[] { 0, 4, 0, 0x2F, 0x13, 0x01 }));
        CipherSuite unknown = list.getSuites().toArray(new CipherSuite[0])[1];
        assertFalse(unknown.isSupported());
        assertEquals(0x1301, unknown.id);
        assertTrue(list.contains(CipherSuite.forName("TLS_RSA_WITH_AES_128_CBC_SHA")));
        // An odd length of 3 cannot hold whole two-byte ids.
        assertThrows(SSLException.class, () -> new CipherSuiteList(new HandshakeInput(new byte[] { 0, 3, 0, 0x2F, 0 })));
        // A length of 4 with only 2 bytes after it is truncated and gives SSLProtocolException.
        assertThrows(SSLProtocolException.class, () -> new CipherSuiteList(new HandshakeInput(new byte[] { 0, 4, 0, 0x2F })));
    }

    @Test
    void certificateMessagesCrossTheWire() throws Exception {
        TestPki pki = new TestPki();
        X509Certificate[] chain = { pki.leaf, pki.inter };
        byte[] wire = encode(new HandshakeMessage.Certificate(chain));
        assertArrayEquals(chain, new HandshakeMessage.Certificate(body(wire)).getCertificates());

        List<SignatureAndHashAlgorithm> schemes = List.of(SignatureAndHashAlgorithm.create(4, 1, 1), SignatureAndHashAlgorithm.create(2, 2, 2));
        for (ProtocolVersion v : new ProtocolVersion[] { ProtocolVersion.TLS11, ProtocolVersion.TLS12 }) {
            wire = encode(new HandshakeMessage.CertificateRequest(chain, CipherSuite.Kind.K_RSA, schemes, v));
            HandshakeMessage.CertificateRequest read = new HandshakeMessage.CertificateRequest(body(wire), v);
            // Authorities are the subjects of the given chain, in order.
            assertArrayEquals(new Object[] { chain[0].getSubjectX500Principal(), chain[1].getSubjectX500Principal() }, read.getAuthorities());
            assertArrayEquals(new byte[] { 1, 2 }, read.certificateTypes);
            // Only TLS 1.2 carries signature algorithms, so TLS 1.1 reads an empty list.
            assertEquals(v == ProtocolVersion.TLS12 ? schemes : List.of(), read.getSignatureAlgorithms());
            assertArrayEquals(wire, encode(read));
        }
        // TLS 1.2 needs at least one scheme.
        assertThrows(SSLProtocolException.class, () -> new HandshakeMessage.CertificateRequest(chain, CipherSuite.Kind.K_RSA, List.of(), ProtocolVersion.TLS12));
        // Each input starts with one certificate type, 1. The third declares 2 bytes of schemes,
        // then 4 bytes of authorities. Its first entry takes 2 + 1 bytes, leaving one byte that
        // cannot hold a length.
        byte[][] bad = { { 1, 1, 0, 1, 4, 0, 0 }, { 1, 1, 0, 3, 4, 1, 2, 0, 0 }, { 1, 1, 0, 2, 4, 1, 0, 4, 0, 1, 0, 0 } };
        for (byte[] b : bad) { // signature algorithms too short, of odd length; authorities not adding up
            assertThrows(SSLProtocolException.class, () -> new HandshakeMessage.CertificateRequest(new HandshakeInput(b), ProtocolVersion.TLS12));
        }
    }

    @Test
    void withoutDebugOnlyTheFirstLineIsPrinted() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new HandshakeMessage.ClientHello(random, ProtocolVersion.TLS12, new SessionId(new byte[0]), CipherSuiteList.getDefault())
                .print(new PrintStream(out, true));
        // Only the heading with the version name is printed.
        assertEquals("*** ClientHello, TLSv1.2" + System.lineSeparator(), out.toString());
    }
}
