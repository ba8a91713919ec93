/*
 * Checks that each handshake message, printed while debug tracing is on, writes its labelled
 * fields in a fixed order. The static block sets javax.net.debug when the test class initializes,
 * before any message is built. The print helper captures a message's output in memory. assertLines
 * then compares the start of each printed line with the expected prefixes. The ServerHello reuses
 * the ClientHello's random and session ID, so both show the same Session ID line.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.ibm.jsse2.util.TestPki;

class HandshakeTraceTest {

    static {
        // Set in the static initializer so the property is already in place when the first test
        // method runs.
        System.setProperty("javax.net.debug", "all");
    }

    /**
     * Prints into an in-memory buffer; the PrintStream autoflushes, and toString decodes the bytes
     * with the platform default charset.
     */
    private static String print(HandshakeMessage message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.print(new PrintStream(out, true));
        return out.toString();
    }

    @Test
    void messagesPrintTheirLabelledFields() throws Exception {
        HandshakeMessage.ClientHello hello = new HandshakeMessage.ClientHello(new SecureRandom(), ProtocolVersion.TLS12,
                new SessionId(new byte[] { 7 }), new CipherSuiteList(CipherSuite.forName("TLS_RSA_WITH_AES_128_CBC_SHA")));
        assertLines(print(hello), "*** ClientHello, TLSv1.2", "RandomCookie:  { ", "Session ID:  {07}",
                "Cipher Suites: [TLS_RSA_WITH_AES_128_CBC_SHA]", "Compression Methods: { 00 }", "***");
        HandshakeMessage.ServerHello server = new HandshakeMessage.ServerHello();
        server.version = ProtocolVersion.TLS12;
        server.random = hello.random;
        server.sessionId = hello.sessionId;
        server.cipherSuite = CipherSuite.forName("TLS_RSA_WITH_AES_128_CBC_SHA");
        assertLines(print(server), "*** ServerHello, TLSv1.2", "RandomCookie:  { ", "Session ID:  {07}",
                "Cipher Suite: TLS_RSA_WITH_AES_128_CBC_SHA", "Compression Method: 0", "***");
        X509Certificate cert = new TestPki().root;
        assertLines(print(new HandshakeMessage.Certificate(new X509Certificate[] { cert })), "*** Certificate chain", "chain [0] = [");
        // The expected output shows create(4, 1, 1) as SHA256withRSA and create(2, 2, 2) as
        // SHA1withDSA. The authority list is the root's subject, CN=Root.
        assertLines(print(new HandshakeMessage.CertificateRequest(new X509Certificate[] { cert }, CipherSuite.Kind.K_RSA,
                List.of(SignatureAndHashAlgorithm.create(4, 1, 1), SignatureAndHashAlgorithm.create(2, 2, 2)), ProtocolVersion.TLS12)),
                "*** CertificateRequest", "Cert Types: RSA, DSS", "Supported Signature Algorithms: SHA256withRSA, SHA1withDSA",
                "Cert Authorities:", "CN=Root");
        assertLines(print(new HandshakeMessage.ServerHelloDone()), "*** ServerHelloDone");
        assertLines(print(new HandshakeMessage.HelloRequest()), "*** HelloRequest (empty)");
    }

    /**
     * Only the first starts.length lines are checked, and only by prefix, so later lines are
     * ignored. If the output has fewer lines than expected prefixes, an index exception is thrown
     * instead of an assertion failure. A failure reports the whole printed text.
     */
    private static void assertLines(String printed, String... starts) {
        String[] lines = printed.split(System.lineSeparator());
        for (int i = 0; i < starts.length; i++) {
            assertTrue(lines[i].startsWith(starts[i]), printed);
        }
    }
}
