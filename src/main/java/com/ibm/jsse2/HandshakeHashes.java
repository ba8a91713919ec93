/*
 * Collects every handshake message as raw bytes in the inherited buffer and derives hashes on
 * demand. Each hash method builds a new digest over all bytes written so far, so intermediate
 * hashes can be taken without affecting later ones. The suite fixes the hash used for the Finished
 * digest.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The handshake messages of a connection, written into it as they are sent or received,
 * and their hashes.
 */
final class HandshakeHashes extends ByteArrayOutputStream {

    private final CipherSuite suite;

    HandshakeHashes(CipherSuite suite) {
        this.suite = suite;
    }

    /** An MD5 digest holding all messages. */
    MessageDigest md5() {
        return digest("MD5");
    }

    /** A SHA-1 digest holding all messages. */
    MessageDigest sha1() {
        return digest("SHA-1");
    }

    /** The messages hashed with the suite's PRF hash, for the TLS 1.2 Finished. */
    byte[] finishedDigest() {
        return digest(suite.bulkCipher.getPrfHash()).digest();
    }

    /** The messages, for the TLS 1.2 signature to hash. */
    byte[] signatureDigest() {
        return toByteArray();
    }

    private MessageDigest digest(String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // buf and count are the inherited ByteArrayOutputStream fields; only the first count
            // bytes hold written data.
            md.update(buf, 0, count);
            return md;
        } catch (NoSuchAlgorithmException e) {
            // An unavailable hash becomes an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
