/*
 * Checks the RSA ClientKeyExchange. The client constructor makes a 48-byte premaster secret
 * starting with the client version and encrypts it to the server's RSA public key. The server
 * constructor decrypts it with the private key. The server helper writes a ciphertext the way the
 * negotiated version frames it and returns the secret the server recovers. A wrong version, a
 * wrong length or bad padding must each give a random 48-byte secret instead of an error. Non-RSA
 * keys are refused with SSLKeyException.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.net.ssl.SSLKeyException;

import org.junit.jupiter.api.Test;

class RsaClientKeyExchangeTest {

    private static final SecureRandom random = new SecureRandom();
    /**
     * Generated with the provider's default size. The length checks below need a 256-byte
     * ciphertext.
     */
    private static final KeyPair rsa = generate("RSA");

    private static KeyPair generate(String algorithm) {
        try {
            return KeyPairGenerator.getInstance(algorithm).generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the server recovers from this ciphertext, written as the negotiated version writes it. */
    private static byte[] server(ProtocolVersion negotiated, ProtocolVersion client, byte[] encrypted) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // From TLS 1.0 the ciphertext carries a 16-bit length prefix; SSLv3 sends it bare.
        if (negotiated.value >= ProtocolVersion.TLS10.value) {
            new HandshakeOutput(out).writeVector16(encrypted);
        } else {
            out.write(encrypted);
        }
        return new RsaClientKeyExchange(negotiated, client, random, new HandshakeInput(out.toByteArray()), encrypted.length,
                rsa.getPrivate()).preMasterKey.getEncoded();
    }

    private static byte[] encrypt(byte[] secret) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
        return cipher.doFinal(secret);
    }

    @Test
    void serverRecoversTheClientsSecret() throws Exception {
        for (ProtocolVersion v : new ProtocolVersion[] { ProtocolVersion.SSL_V3, ProtocolVersion.TLS10, ProtocolVersion.TLS11, ProtocolVersion.TLS12 }) {
            RsaClientKeyExchange client = new RsaClientKeyExchange(v, v, random, rsa.getPublic());
            byte[] message = HandshakeMessagesTest.encode(client);
            int bodyLength = v == ProtocolVersion.SSL_V3 ? 256 : 258; // a two-byte length from TLS 1.0
            assertEquals(4 + bodyLength, message.length, v.name);
            byte[] secret = client.preMasterKey.getEncoded();
            assertEquals(48, secret.length);
            // The secret starts with the client version's major and minor bytes.
            assertArrayEquals(new byte[] { v.major, v.minor }, Arrays.copyOf(secret, 2));
            // The ciphertext is the last 256 bytes whatever the prefix.
            assertArrayEquals(secret, server(v, v, Arrays.copyOfRange(message, message.length - 256, message.length)), v.name);
        }
    }

    @Test
    void unusableSecretsBecomeRandomOnes() throws Exception {
        byte[] secret = new byte[48];
        random.nextBytes(secret);
        secret[0] = 3;
        secret[1] = 0; // SSLv3: the negotiated version, which a TLS 1.0 client may send
        assertArrayEquals(secret, server(ProtocolVersion.SSL_V3, ProtocolVersion.TLS10, encrypt(secret)));
        byte[] wrongVersion = server(ProtocolVersion.SSL_V3, ProtocolVersion.TLS11, encrypt(secret));
        byte[] wrongLength = server(ProtocolVersion.TLS12, ProtocolVersion.TLS12, encrypt(Arrays.copyOf(secret, 47)));
        byte[] badPadding = new byte[256];
        random.nextBytes(badPadding);
        // A leading zero keeps the value below the modulus, so RSA decryption succeeds and only
        // the padding check fails.
        badPadding[0] = 0; // below the modulus
        byte[] noPadding = server(ProtocolVersion.TLS12, ProtocolVersion.TLS12, badPadding);
        for (byte[] replaced : new byte[][] { wrongVersion, wrongLength, noPadding }) {
            assertEquals(48, replaced.length);
            // Only bytes 2 to 46 are compared: the first two can hold a version, and a random
            // match of the rest is vanishingly unlikely.
            assertFalse(Arrays.equals(Arrays.copyOfRange(secret, 2, 47), Arrays.copyOfRange(replaced, 2, 47)));
        }
        assertArrayEquals(new byte[] { 3, 2 }, Arrays.copyOf(wrongVersion, 2));
    }

    @Test
    void refusesNonRsaKeys() {
        KeyPair ec = generate("EC");
        // Both the client constructor (public key) and the server constructor (private key) refuse
        // EC keys.
        assertThrows(SSLKeyException.class, () -> new RsaClientKeyExchange(ProtocolVersion.TLS12, ProtocolVersion.TLS12, random, ec.getPublic()));
        assertThrows(SSLKeyException.class, () -> new RsaClientKeyExchange(ProtocolVersion.TLS12, ProtocolVersion.TLS12, random,
                new HandshakeInput(new byte[2]), 2, ec.getPrivate()));
    }
}
