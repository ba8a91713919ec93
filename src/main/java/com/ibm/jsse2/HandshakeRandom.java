/*
 * Holds a hello random, either drawn fresh from a SecureRandom or read from a handshake body, and
 * writes or prints it unchanged.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * The 32 random bytes of a hello message.
 */
final class HandshakeRandom {

    final byte[] bytes;

    HandshakeRandom(SecureRandom random) {
        bytes = new byte[32];
        random.nextBytes(bytes);
    }

    HandshakeRandom(HandshakeInput input) throws IOException {
        // Exactly 32 bytes, or SSLProtocolException from readFully.
        bytes = input.readFully(32);
    }

    void writeTo(HandshakeOutput out) throws IOException {
        out.write(bytes);
    }

    void print(PrintStream s) {
        s.println("{ " + HexFormat.ofDelimiter(" ").formatHex(bytes) + " }");
    }
}
