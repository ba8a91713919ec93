/*
 * Builds DH, ECDH and RSA ServerKeyExchange messages and CertificateVerify messages with real
 * private keys. It encodes them with HandshakeMessagesTest.encode and reads them back through
 * body() with the matching public keys. The fields must round-trip, and the signatures must
 * verify. For TLS 1.0, the signatures are also checked by a reference peer built from plain JCA
 * Signature objects, to pin the exact signed bytes. Tampered signatures, schemes the reader did
 * not offer, and a DH public value outside the group must all fail. Signing and reading share the
 * static key pairs and the instance's two randoms, so both sides cover the same values.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.HandshakeMessagesTest.body;
import static com.ibm.jsse2.HandshakeMessagesTest.encode;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;

import org.junit.jupiter.api.Test;

class KeyExchangeSignatureTest {

    static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Generated once when the class loads and shared by every test. A generator failure becomes an
     * IllegalStateException thrown from class initialization.
     */
    static final KeyPair RSA = pair("RSA", 1024), DSA = pair("DSA", 1024), EC = pair("EC", 256);
    /**
     * One signature scheme per key type; scheme() picks among them by key pair.
     */
    static final SignatureAndHashAlgorithm SHA256_RSA = SignatureAndHashAlgorithm.create(4, 1, 0),
            SHA1_DSA = SignatureAndHashAlgorithm.create(2, 2, 0), SHA256_ECDSA = SignatureAndHashAlgorithm.create(4, 3, 0);
    static final List<SignatureAndHashAlgorithm> OFFERED = List.of(SHA256_RSA, SHA1_DSA, SHA256_ECDSA);
    static final ProtocolVersion TLS10 = ProtocolVersion.TLS10, TLS12 = ProtocolVersion.TLS12;
    static final String SENT = "client hello, server hello";
    /**
     * Each test instance gets fresh randoms. The writer and the reader use the same objects, so
     * the signed randoms match.
     */
    final HandshakeRandom client = new HandshakeRandom(RANDOM), server = new HandshakeRandom(RANDOM);

    static KeyPair pair(String algorithm, int size) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            generator.initialize(size);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static SignatureAndHashAlgorithm scheme(KeyPair keys) {
        // Compares by identity with the static pairs; any pair that is neither RSA nor DSA, EC
        // included, maps to the ECDSA scheme.
        return keys == RSA ? SHA256_RSA : keys == DSA ? SHA1_DSA : SHA256_ECDSA;
    }

    static HandshakeHashes hashes(String messages) throws Exception {
        // Feeds the given text into handshake hashes. A one-character difference in the text gives
        // different hashes, which the negative CertificateVerify check relies on.
        HandshakeHashes hashes = new HandshakeHashes(CipherSuite.forName("TLS_RSA_WITH_AES_128_CBC_SHA"));
        hashes.write(messages.getBytes());
        return hashes;
    }

    /** A TLS 1.0 peer's check: RSA signs MD5 || SHA-1 of the data, DSA and ECDSA sign with SHA-1. */
    static boolean peerAccepts(KeyPair keys, byte[] data, byte[] signature) throws Exception {
        // NONEwithRSA signs its input without hashing. For RSA the input is the 16-byte MD5 digest
        // followed by the 20-byte SHA-1 digest, 36 bytes in all. DSA and ECDSA hash the raw data
        // with SHA-1 themselves.
        Signature peer = Signature.getInstance(keys == RSA ? "NONEwithRSA" : keys == DSA ? "SHA1withDSA" : "SHA1withECDSA");
        peer.initVerify(keys.getPublic());
        if (keys == RSA) {
            peer.update(MessageDigest.getInstance("MD5").digest(data));
            data = MessageDigest.getInstance("SHA-1").digest(data);
        }
        peer.update(data);
        return peer.verify(signature);
    }

    /** The same for a server key exchange: the randoms and the body's first length bytes are signed. */
    boolean peerAccepts(KeyPair keys, byte[] message, int length) throws Exception {
        HandshakeInput in = body(message);
        // The buffer is exactly 64 + length bytes, so each random must be 32 bytes; a longer one
        // would overflow it. The signed data is client random, server random, then the first
        // length bytes of the body.
        byte[] data = ByteBuffer.allocate(64 + length).put(client.bytes).put(server.bytes).put(in.readFully(length)).array();
        // The field after the signed parameters is a 16-bit-length vector holding the signature.
        return peerAccepts(keys, data, in.readVector16());
    }

    byte[] dh(DHParameters params, KeyPair keys, ProtocolVersion version) throws Exception {
        return encode(new HandshakeMessage.DHServerKeyExchange(params, keys.getPrivate(), client.bytes, server.bytes, RANDOM,
                scheme(keys), version));
    }

    HandshakeMessage.DHServerKeyExchange readDh(byte[] message, KeyPair keys, List<SignatureAndHashAlgorithm> offered,
            ProtocolVersion version) throws Exception {
        return new HandshakeMessage.DHServerKeyExchange(body(message), keys.getPublic(), client.bytes, server.bytes, 0,
                offered, version, false);
    }

    byte[] ecdh(PublicKeyHolder holder, KeyPair keys, ProtocolVersion version) throws Exception {
        return encode(new HandshakeMessage.ECDHServerKeyExchange(holder, keys.getPrivate(), client.bytes, server.bytes, RANDOM,
                scheme(keys), version));
    }

    HandshakeMessage.ECDHServerKeyExchange readEcdh(byte[] message, KeyPair keys, List<SignatureAndHashAlgorithm> offered,
            ProtocolVersion version) throws Exception {
        return new HandshakeMessage.ECDHServerKeyExchange(body(message), keys.getPublic(), client.bytes, server.bytes,
                offered, version);
    }

    @Test
    void serverKeyExchangeIsSignedAndReadBack() throws Exception {
        DHParameters params = new DHParameters(2048, RANDOM);
        PublicKeyHolder holder = new PublicKeyHolder("secp256r1", RANDOM);
        // An unsigned message encoded without keys gives the size of the parameters alone.
        // Subtracting the 4-byte handshake header gives how many body bytes precede the signature.
        int dhLength = encode(new HandshakeMessage.DHServerKeyExchange(params, TLS10)).length - 4;
        int ecdhLength = encode(new HandshakeMessage.ECDHServerKeyExchange(holder, null, null, null, null, null, TLS10)).length - 4;
        for (ProtocolVersion version : List.of(TLS10, TLS12)) {
            for (KeyPair keys : List.of(RSA, DSA)) {
                byte[] message = dh(params, keys, version);
                HandshakeMessage.DHServerKeyExchange read = readDh(message, keys, OFFERED, version);
                assertEquals(List.of(params.getP(), params.getG(), params.getYs()),
                        List.of(read.getDhP(), read.getDhG(), read.getDhYs()));
                // The reference peer models only TLS 1.0, so the short-circuit skips it for TLS
                // 1.2.
                assertTrue(version == TLS12 || peerAccepts(keys, message, dhLength));
            }
            for (KeyPair keys : List.of(RSA, EC)) {
                byte[] message = ecdh(holder, keys, version);
                assertEquals(holder.getKey(), readEcdh(message, keys, OFFERED, version).getPublicKey());
                assertTrue(version == TLS12 || peerAccepts(keys, message, ecdhLength));
            }
        }
        // Temporary 512-bit RSA key that is carried in the message and signed with the long-term
        // RSA or DSA key.
        KeyPair temporary = pair("RSA", 512);
        for (KeyPair keys : List.of(RSA, DSA)) {
            byte[] message = encode(new HandshakeMessage.RSAServerKeyExchange(temporary.getPublic(), keys.getPrivate(), client,
                    server, RANDOM));
            HandshakeMessage.RSAServerKeyExchange read = new HandshakeMessage.RSAServerKeyExchange(body(message), keys.getPublic());
            assertTrue(read.verify(keys.getPublic(), client, server));
            assertEquals(temporary.getPublic(), read.getPublicKey());
            // The signed parameters are 71 bytes. That is a 2-byte length plus the 64-byte modulus
            // of the 512-bit key, then a 2-byte length plus a 3-byte exponent (the generator
            // default 65537).
            assertTrue(peerAccepts(keys, message, 4 + 64 + 3));
        }
    }

    @Test
    void certificateVerifyIsSignedAndVerified() throws Exception {
        // Signer and verifier are given the same master key object.
        SecretKeySpec master = new SecretKeySpec(new byte[48], "TlsMasterSecret");
        // other is fed one extra byte, so a signature made over hashes must not verify against it.
        HandshakeHashes hashes = hashes(SENT), other = hashes(SENT + ".");
        for (ProtocolVersion version : List.of(ProtocolVersion.SSL_V3, TLS10, TLS12)) {
            for (KeyPair keys : List.of(RSA, DSA, EC)) {
                byte[] message = encode(new HandshakeMessage.CertificateVerify(version, hashes, keys.getPrivate(), master, RANDOM,
                        scheme(keys)));
                HandshakeMessage.CertificateVerify read = new HandshakeMessage.CertificateVerify(body(message), OFFERED, version);
                assertTrue(read.verify(version, hashes, keys.getPublic(), master), version + " " + scheme(keys));
                assertFalse(read.verify(version, other, keys.getPublic(), master));
                // In TLS 1.0, the CertificateVerify signature covers the raw handshake bytes. The
                // reference peer checks it against SENT and the signature vector read from the
                // body.
                assertTrue(version != TLS10 || peerAccepts(keys, SENT.getBytes(), body(message).readVector16()));
            }
        }
    }

    @Test
    void tamperedUnofferedAndOutOfGroupMessagesFail() throws Exception {
        DHParameters params = new DHParameters(2048, RANDOM);
        PublicKeyHolder holder = new PublicKeyHolder("secp256r1", RANDOM);
        byte[] dh = dh(params, RSA, TLS10), ecdh = ecdh(holder, EC, TLS10);
        // Flips the low bit of the last byte, which lies inside the signature.
        dh[dh.length - 1] ^= 1;
        ecdh[ecdh.length - 1] ^= 1;
        assertThrows(SSLKeyException.class, () -> readDh(dh, RSA, OFFERED, TLS10));
        assertThrows(SSLKeyException.class, () -> readEcdh(ecdh, EC, OFFERED, TLS10));
        byte[] rsa = encode(new HandshakeMessage.RSAServerKeyExchange(pair("RSA", 512).getPublic(), RSA.getPrivate(), client,
                server, RANDOM));
        rsa[rsa.length - 1] ^= 1;
        // Unlike the DH and ECDH readers, the RSA key exchange reports a bad signature by verify
        // returning false, not by throwing.
        assertFalse(new HandshakeMessage.RSAServerKeyExchange(body(rsa), RSA.getPublic()).verify(RSA.getPublic(), client, server));

        // Under TLS 1.2 the scheme in the message must be one the reader offered. RSA and ECDSA
        // signatures read against a DSA-only list must be refused.
        List<SignatureAndHashAlgorithm> onlyDsa = List.of(SHA1_DSA);
        assertThrows(SSLHandshakeException.class, () -> readDh(dh(params, RSA, TLS12), RSA, onlyDsa, TLS12));
        assertThrows(SSLHandshakeException.class, () -> readEcdh(ecdh(holder, EC, TLS12), EC, onlyDsa, TLS12));
        byte[] verify = encode(new HandshakeMessage.CertificateVerify(TLS12, hashes(SENT), RSA.getPrivate(), null, RANDOM, SHA256_RSA));
        assertThrows(SSLHandshakeException.class, () -> new HandshakeMessage.CertificateVerify(body(verify), onlyDsa, TLS12));

        // Hand-builds a DH body holding p, g = 2 and Ys = p, with no signature after them. Reading
        // it must fail with InvalidKeyException because of the out-of-group Ys.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HandshakeOutput outside = new HandshakeOutput(out);
        byte[] p = HandshakeMessage.toUnsignedBytes(params.getP());
        outside.writeVector16(p);
        outside.writeVector16(new byte[] { 2 });
        outside.writeVector16(p); // Ys = p
        assertThrows(InvalidKeyException.class, () -> new HandshakeMessage.DHServerKeyExchange(
                new HandshakeInput(out.toByteArray()), RSA.getPublic(), client.bytes, server.bytes, 0, OFFERED, TLS10, false));
    }
}
