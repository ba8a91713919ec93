/*
 * Defines the handshake messages of the SSL 3.0 and TLS handshake as nested subclasses of one
 * abstract base. The base frames every message as a one-byte type, a three-byte body length and
 * the body. Each subclass has a building constructor for the local side and a parsing constructor
 * that reads a HandshakeInput, and it supplies getType, getLength and writeBody so that the final
 * write method can emit the frame. The messages that carry a signature pick a SignatureWrapper by
 * protocol version and feed it the same byte sequence when signing and when verifying. The SSL 3.0
 * pad arrays and digest helper held here are shared by Finished and CertificateVerify, and each
 * print method writes a one-line summary plus, under a Debug flag, the field values.
 */
package com.ibm.jsse2;

import com.ibm.security.util.KeyUtil;

import ibm.security.internal.spec.TlsPrfParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * Subclasses must keep getLength equal to the number of bytes writeBody writes; write trusts that
 * value for the length field and does not measure the body.
 */
public abstract class HandshakeMessage
{
    HandshakeMessage() {
    }
    
    /**
     * Returns the wire type byte that write emits first; each subclass returns one of the
     * constants declared below.
     */
    abstract int getType();
    
    /**
     * Length of the body alone, without the four header bytes; some subclasses build caches here
     * that writeBody depends on.
     */
    abstract int getLength();
    
    /**
     * Writes only the body; the type and length header are written by write before this is called.
     */
    abstract void writeBody(HandshakeOutput out) throws IOException;
    
    /**
     * Emits the full framed message, so callers should use this rather than writeBody directly.
     */
    final void write(HandshakeOutput out) throws IOException {
        int bodyLength = getLength();
        // The length travels as a uint24, whose largest value is 16777215; a body of 16777216
        // bytes or more cannot be framed and is refused before any byte reaches the output.
        if (bodyLength >= 16777216) {
            throw new SSLException(String.valueOf(HandshakeMessage.strings[1]) + getType() + HandshakeMessage.strings[0] + bodyLength);
        }
        // Type first, then the three-byte length, then the body: the peer reads the length to know
        // where this message ends.
        out.write(getType());
        out.writeUint24(bodyLength);
        this.writeBody(out);
    }
    
    /**
     * Writes a human-readable summary for debug output; every subclass prints a header line and
     * prints details only when the debug instance is non-null and its flag is on.
     */
    abstract void print(final PrintStream out) throws IOException;
    
    /**
     * Wire type codes of the handshake messages; getType of each subclass returns one of these.
     */
    static final byte HELLO_REQUEST = 0;
    static final byte CLIENT_HELLO = 1;
    static final byte SERVER_HELLO = 2;
    static final byte CERTIFICATE = 11;
    static final byte SERVER_KEY_EXCHANGE = 12;
    static final byte CERTIFICATE_REQUEST = 13;
    static final byte SERVER_HELLO_DONE = 14;
    static final byte CERTIFICATE_VERIFY = 15;
    static final byte CLIENT_KEY_EXCHANGE = 16;
    static final byte FINISHED = 20;
    /**
     * May be null; every detailed print checks it for null before calling Debug.isOn, so a null
     * instance turns off all detailed output.
     */
    public static final Debug debug;
    /**
     * Pads for the SSL 3.0 digest construction in CertificateVerify.updateDigest: the inner pads
     * repeat 0x36 (54) and the outer pads repeat 0x5C (92), 48 bytes long for MD5 and 40 for
     * SHA-1.
     */
    static final byte[] MD5_IPAD;
    static final byte[] MD5_OPAD;
    static final byte[] SHA_IPAD;
    static final byte[] SHA_OPAD;
    private static final String[] strings;
    
    /**
     * BigInteger.toByteArray adds a leading zero sign byte when the top bit of the magnitude is
     * set; this removes it. For 255 the array is {0x00, 0xFF} and the result is {0xFF}. For zero
     * the array is {0x00} of length one and is returned as is.
     */
    static byte[] toUnsignedBytes(final BigInteger n) {
        final byte[] b = n.toByteArray();
        if (b.length > 1 && b[0] == 0) {
            final byte[] b2 = new byte[b.length - 1];
            System.arraycopy(b, 1, b2, 0, b2.length);
            return b2;
        }
        return b;
    }
    
    /**
     * The int is cast to byte, so only its low eight bits are stored in each element.
     */
    private static byte[] filledBytes(final int i, final int len) {
        final byte[] b = new byte[len];
        Arrays.fill(b, (byte)i);
        return b;
    }
    
    // String constants are stored XOR-masked with a five-value key per class and unmasked at class load.
    private static String decode(final String masked, final int... key) {
        // Each char is XORed with key[i % 5], so the five-value key repeats along the string; for
        // example, characters 0, 5 and 10 all use key[0].
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char)(chars[i] ^ key[i % 5]);
        }
        // Interned so that equal constants from different classes share one String instance.
        return new String(chars).intern();
    }
    
    static {
        // Key for this class's own constants; each nested class below carries its own key and its
        // own strings array, unmasked in its own static initializer.
        final int[] key = { 61, 83, 98, 74, 69 };
        strings = new String[] { decode("\035:\021j1R<B&*S4Xj", key), decode("u2\014.6U2\011/eP6\0219$Z6B%#\035'\033: \035", key) };
        // Fetched once at class load; the result may be null, which the print methods allow for.
        debug = Debug.getInstance(decode("N \016", key));
        // Both pad pairs are filled here so they exist before any nested class's digest code can
        // run.
        MD5_IPAD = filledBytes(54, 48);
        MD5_OPAD = filledBytes(92, 48);
        SHA_IPAD = filledBytes(54, 40);
        SHA_OPAD = filledBytes(92, 40);
    }
    
    /**
     * Finished message, whose body is only the verify data. That data is derived from the
     * handshake transcript hashes and a secret key, and each side recomputes it to check the
     * peer's copy.
     */
    static final class Finished extends HandshakeMessage
    {
        /**
         * The version decides both the verify-data length and whether the TLS PRF or the SSL 3.0
         * digest construction is used.
         */
        private ProtocolVersion version;
        /**
         * Only read on the TLS 1.2 path, where the bulk cipher of the suite provides the PRF hash
         * and the key and IV lengths.
         */
        private CipherSuite suite;
        private byte[] verifyData;
        /**
         * Four-byte sender labels hashed first on the SSL 3.0 path; the TLS path uses the string
         * labels from strings instead.
         */
        private static final byte[] clientLabel;
        private static final byte[] serverLabel;
        /**
         * Sender codes for computeVerifyData; any other value makes it throw.
         */
        static final int CLIENT = 1;
        static final int SERVER = 2;
        private static final String[] strings;
        
        /**
         * Computes the verify data at construction, so handshakeHashes must already hold every
         * message this Finished is meant to cover.
         */
        Finished(final ProtocolVersion version, final HandshakeHashes handshakeHashes, final int sender, final SecretKey secretKey, final CipherSuite suite) {
            this.version = version;
            this.suite = suite;
            this.verifyData = this.computeVerifyData(handshakeHashes, sender, secretKey);
        }
        
        /**
         * Reads a fixed-size body: 12 bytes for TLS 1.0 and later, and 36 bytes for SSL 3.0 (16
         * from MD5 plus 20 from SHA-1).
         */
        Finished(final ProtocolVersion version, final HandshakeInput input, final CipherSuite suite) throws IOException {
            this.version = version;
            this.suite = suite;
            final int i = (version.value >= ProtocolVersion.TLS10.value) ? 12 : 36;
            this.verifyData = new byte[i];
            input.read(this.verifyData);
        }
        
        /**
         * Recomputes the expected data from this side's hashes and secret and compares it with the
         * received bytes using MessageDigest.isEqual.
         */
        boolean verify(final HandshakeHashes handshakeHashes, final int sender, final SecretKey secretKey) {
            return MessageDigest.isEqual(this.computeVerifyData(handshakeHashes, sender, secretKey), this.verifyData);
        }
        
        /**
         * Returns the internal array itself, not a copy.
         */
        byte[] getVerifyData() {
            return this.verifyData;
        }
        
        /**
         * Picks both labels for the sender first, so an invalid sender fails before any hash state
         * is touched.
         */
        private byte[] computeVerifyData(final HandshakeHashes handshakeHashes, final int sender, final SecretKey secretKey) {
            byte[] sslLabel;
            String tlsLabel;
            if (sender == CLIENT) {
                sslLabel = Finished.clientLabel;
                tlsLabel = Finished.strings[9];
            }
            else if (sender == SERVER) {
                sslLabel = Finished.serverLabel;
                tlsLabel = Finished.strings[10];
            }
            else {
                // Unchecked exception: a sender other than CLIENT or SERVER is a programming error
                // here, not a problem with the peer's input.
                throw new RuntimeException(String.valueOf(Finished.strings[4]) + sender);
            }
            // TLS versions derive the data with a PRF key generator; SSL 3.0 drops through to the
            // nested-digest code below.
            if (this.version.value >= ProtocolVersion.TLS10.value) {
                try {
                    byte[] seed;
                    String prfAlgorithm;
                    CipherSuite.BulkCipher bulkCipher;
                    // TLS 1.2 uses the single transcript digest from finishedDigest, and the
                    // suite's bulk cipher supplies the PRF hash and the key and IV lengths.
                    if (this.version.value >= ProtocolVersion.TLS12.value) {
                        seed = handshakeHashes.finishedDigest();
                        prfAlgorithm = Finished.strings[6];
                        bulkCipher = this.suite.bulkCipher;
                    }
                    else {
                        // TLS 1.0 and 1.1 build a 36-byte seed: the MD5 digest in bytes 0 to 15
                        // and the SHA-1 digest in bytes 16 to 35. BulkCipher.P_NONE then supplies
                        // the PRF parameters.
                        final MessageDigest md5 = handshakeHashes.md5();
                        final MessageDigest sha = handshakeHashes.sha1();
                        seed = new byte[36];
                        md5.digest(seed, 0, 16);
                        sha.digest(seed, 16, 20);
                        prfAlgorithm = Finished.strings[12];
                        bulkCipher = CipherSuite.BulkCipher.P_NONE;
                    }
                    final String prfHash = bulkCipher.getPrfHash();
                    final int keyLength = bulkCipher.getKeyLength();
                    final int ivLength = bulkCipher.getIvLength();
                    // The 12 passed here is the requested output length, which matches the 12
                    // bytes the parsing constructor reads for TLS.
                    final TlsPrfParameterSpec tlsPrfParameterSpec = new TlsPrfParameterSpec(secretKey, tlsLabel, seed, 12, prfHash, keyLength, ivLength);
                    final KeyGenerator keyGenerator = CryptoFactory.getKeyGenerator(prfAlgorithm);
                    keyGenerator.init(tlsPrfParameterSpec);
                    // Logs the provider of the key generator only when the debug instance exists
                    // and its flag is on.
                    if (HandshakeMessage.debug != null && Debug.isOn(Finished.strings[8])) {
                        System.out.println(String.valueOf(Finished.strings[5]) + keyGenerator.getProvider());
                    }
                    // The encoded bytes of the generated key are the verify data itself.
                    final SecretKey generateKey = keyGenerator.generateKey();
                    return generateKey.getEncoded();
                }
                catch (GeneralSecurityException cause) {
                    throw new RuntimeException(Finished.strings[7], cause);
                }
            }
            // SSL 3.0: each hash takes the sender label, then the secret and the inner pad, and
            // then an outer round over its own inner result. The 16-byte MD5 result and the
            // 20-byte SHA-1 result are joined into 36 bytes.
            final MessageDigest md5 = handshakeHashes.md5();
            final MessageDigest sha = handshakeHashes.sha1();
            updateDigest(md5, sslLabel, HandshakeMessage.MD5_IPAD, HandshakeMessage.MD5_OPAD, secretKey);
            updateDigest(sha, sslLabel, HandshakeMessage.SHA_IPAD, HandshakeMessage.SHA_OPAD, secretKey);
            final byte[] digest = new byte[36];
            try {
                md5.digest(digest, 0, 16);
                sha.digest(digest, 16, 20);
                return digest;
            }
            catch (DigestException cause) {
                throw new RuntimeException(Finished.strings[11], cause);
            }
        }
        
        /**
         * The label must go in before the shared helper runs, because the helper takes the inner
         * digest of everything absorbed so far.
         */
        private static void updateDigest(final MessageDigest messageDigest, final byte[] input, final byte[] ipad, final byte[] opad, final SecretKey secretKey) {
            messageDigest.update(input);
            CertificateVerify.updateDigest(messageDigest, ipad, opad, secretKey);
        }
        
        @Override
        int getType() {
            return FINISHED;
        }
        
        @Override
        int getLength() {
            // 12 or 36 depending on the version, because the body is the verify data with no
            // length prefix.
            return this.verifyData.length;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.write(this.verifyData);
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            // The header line is printed every time; the verify data and the closing line are
            // printed only when debug output is enabled.
            printStream.println(Finished.strings[3]);
            if (HandshakeMessage.debug != null && Debug.isOn(Finished.strings[2])) {
                Debug.println(printStream, Finished.strings[0], this.verifyData);
                printStream.println(Finished.strings[1]);
            }
        }
        
        static {
            final int[] key = { 40, 106, 97, 57, 110 };
            strings = new String[] {
                decode("^\017\023P\010Q5\005X\032I", key), decode("\002@K", key), decode("^\017\023[\001[\017", key), decode("\002@K\031(A\004\010J\006M\016", key), decode("a\004\027X\002A\016AJ\013F\016\004KT\010", key),
                decode("x8'\031\036Z\005\027P\012M\030[\031", key), decode("{\037\017m\002[[Si\034N", key), decode("n\003\017P\035@\017\005\031\015G\007\021L\032I\036\010V\000\010\014\000P\002M\016", key), decode("@\013\017]\035@\013\012\\", key), decode("K\006\010\\\000\\J\007P\000A\031\011\\\012", key),
                decode("[\017\023O\013ZJ\007P\000A\031\011\\\012", key), decode("{9-O]\010,\010W\007[\002\004]NL\003\006\\\035\\J\007X\007D\017\005", key), decode("{\037\017m\002[:\023_", key)
            };
            clientLabel = new byte[] { 0x43, 0x4C, 0x4E, 0x54 };
            serverLabel = new byte[] { 0x53, 0x52, 0x56, 0x52 };
        }
    }
    
    /**
     * CertificateVerify message: a signature over the handshake hashes, made with the private key
     * of the client's certificate. For TLS 1.2 it is preceded by the two-byte hash and signature
     * algorithm identifier.
     */
    static final class CertificateVerify extends HandshakeMessage
    {
        /**
         * Set only for TLS 1.2 and later and otherwise null; writeBody, getLength and print read
         * it only under that same version test.
         */
        private SignatureAndHashAlgorithm signatureScheme;
        /**
         * Package-visible; its value decides the layout that getLength and writeBody produce.
         */
        ProtocolVersion version;
        private byte[] signature;
        private static final String[] strings;
        
        /**
         * Signs at construction: it chooses the engine, calls initSign, then feeds the hashes
         * through updateSignature, and sign must come last.
         */
        CertificateVerify(final ProtocolVersion version, final HandshakeHashes handshakeHashes, final PrivateKey key, final SecretKey secretKey, final SecureRandom secureRandom, final SignatureAndHashAlgorithm signatureScheme) throws GeneralSecurityException {
            this.signatureScheme = null;
            this.version = version;
            final String algorithm = key.getAlgorithm();
            SignatureWrapper signatureWrapper;
            // TLS 1.2 names the engine after the negotiated scheme; earlier versions derive the
            // engine from the key algorithm alone.
            if (version.value >= ProtocolVersion.TLS12.value) {
                this.signatureScheme = signatureScheme;
                signatureWrapper = new SignatureWrapper(this.signatureScheme.getName(), version);
            }
            else {
                signatureWrapper = createSignatureEngine(version, algorithm);
            }
            signatureWrapper.initSign(key, secureRandom);
            updateSignature(signatureWrapper, version, handshakeHashes, algorithm, secretKey);
            this.signature = signatureWrapper.sign();
        }
        
        /**
         * Parsing constructor; for TLS 1.2 the two algorithm bytes come before the 16-bit
         * length-prefixed signature.
         */
        CertificateVerify(final HandshakeInput handshakeInput, final Collection<SignatureAndHashAlgorithm> supportedAlgorithms, final ProtocolVersion version) throws IOException {
            this.signatureScheme = null;
            this.version = version;
            if (version.value >= ProtocolVersion.TLS12.value) {
                final int hash = handshakeInput.readByte();
                final int signature = handshakeInput.readByte();
                // Created with sequence 0, because only its identity matters for the membership
                // check and the engine name.
                this.signatureScheme = SignatureAndHashAlgorithm.create(hash, signature, 0);
                // A scheme that the caller's collection does not contain is rejected before the
                // signature is read.
                if (!supportedAlgorithms.contains(this.signatureScheme)) {
                    throw new SSLHandshakeException(CertificateVerify.strings[3]);
                }
            }
            this.signature = handshakeInput.readVector16();
        }
        
        SignatureAndHashAlgorithm getSignatureScheme() {
            return this.signatureScheme;
        }
        
        /**
         * Mirrors the signing constructor step for step. It uses the version argument for the
         * engine choice and the digest feed, while the stored signatureScheme names the TLS 1.2
         * engine.
         */
        boolean verify(final ProtocolVersion version, final HandshakeHashes handshakeHashes, final PublicKey key, final SecretKey secretKey) throws GeneralSecurityException {
            final String algorithm = key.getAlgorithm();
            SignatureWrapper signatureWrapper;
            if (version.value >= ProtocolVersion.TLS12.value) {
                signatureWrapper = new SignatureWrapper(this.signatureScheme.getName(), version);
            }
            else {
                signatureWrapper = createSignatureEngine(version, algorithm);
            }
            signatureWrapper.initVerify(key);
            updateSignature(signatureWrapper, version, handshakeHashes, algorithm, secretKey);
            return signatureWrapper.verify(this.signature);
        }
        
        /**
         * Maps a key algorithm name to a pre-TLS 1.2 signature engine. The first switch on
         * hashCode only narrows the candidates, and the equals test confirms the match; an
         * unmatched name throws SignatureException carrying that name.
         */
        private static SignatureWrapper createSignatureEngine(final ProtocolVersion protocolVersion, final String algorithm) throws GeneralSecurityException {
            int n = -1;
            switch (algorithm.hashCode()) {
                case 2206: {
                    if (algorithm.equals(CertificateVerify.strings[6])) {
                        n = 2;
                    }
                    break;
                }
                case 67986: {
                    if (algorithm.equals(CertificateVerify.strings[10])) {
                        n = 1;
                    }
                    break;
                }
                case 81440: {
                    if (algorithm.equals(CertificateVerify.strings[11])) {
                        n = 0;
                    }
                    break;
                }
            }
            switch (n) {
                case 0: {
                    return new SignatureWrapper(CertificateVerify.strings[5], protocolVersion);
                }
                case 1: {
                    return new SignatureWrapper(CertificateVerify.strings[8], protocolVersion);
                }
                case 2: {
                    return new SignatureWrapper(CertificateVerify.strings[7], protocolVersion);
                }
                default: {
                    throw new SignatureException(String.valueOf(CertificateVerify.strings[9]) + algorithm);
                }
            }
        }
        
        /**
         * Feeds the transcript into the engine. For TLS 1.2 it passes one signature digest. For
         * older versions, the key algorithm named by strings[4] gets both MD5 and SHA-1 digest
         * objects through setDigests, and other key algorithms get the finished SHA-1 digest as
         * plain data.
         */
        private static void updateSignature(final SignatureWrapper signatureWrapper, final ProtocolVersion protocolVersion, final HandshakeHashes handshakeHashes, final String algorithm, final SecretKey secretKey) throws SignatureException {
            if (algorithm.equals(CertificateVerify.strings[4])) {
                if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                    signatureWrapper.update(handshakeHashes.signatureDigest());
                    return;
                }
                final MessageDigest md5 = handshakeHashes.md5();
                final MessageDigest sha1 = handshakeHashes.sha1();
                // Only SSL 3.0 adds the secret and pad rounds; TLS 1.0 and 1.1 hand over the plain
                // transcript digests.
                if (protocolVersion.value < ProtocolVersion.TLS10.value) {
                    updateDigest(md5, HandshakeMessage.MD5_IPAD, HandshakeMessage.MD5_OPAD, secretKey);
                    updateDigest(sha1, HandshakeMessage.SHA_IPAD, HandshakeMessage.SHA_OPAD, secretKey);
                }
                signatureWrapper.setDigests(md5, sha1);
            }
            else {
                if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
                    signatureWrapper.update(handshakeHashes.signatureDigest());
                    return;
                }
                final MessageDigest sha1 = handshakeHashes.sha1();
                // Same SSL 3.0 rule for the SHA-1-only path before its digest is computed and
                // passed as data.
                if (protocolVersion.value < ProtocolVersion.TLS10.value) {
                    updateDigest(sha1, HandshakeMessage.SHA_IPAD, HandshakeMessage.SHA_OPAD, secretKey);
                }
                signatureWrapper.update(sha1.digest());
            }
        }
        
        /**
         * SSL 3.0 nested hash. It absorbs the secret and the inner pad on top of the data already
         * hashed, then digest() yields the inner result and resets the object. It then absorbs the
         * secret, the outer pad and the inner result, and it leaves that outer state unfinished
         * for the caller to complete.
         */
        static void updateDigest(final MessageDigest messageDigest, final byte[] ipad, final byte[] opad, final SecretKey secretKey) {
            final byte[] encoded = secretKey.getEncoded();
            messageDigest.update(encoded);
            messageDigest.update(ipad);
            final byte[] digest = messageDigest.digest();
            messageDigest.update(encoded);
            messageDigest.update(opad);
            messageDigest.update(digest);
        }
        
        @Override
        int getType() {
            return CERTIFICATE_VERIFY;
        }
        
        @Override
        int getLength() {
            // Starts at 2 for the 16-bit signature length prefix; for example, a 256-byte
            // signature before TLS 1.2 gives 258, and TLS 1.2 adds encodedLength() for the
            // algorithm bytes.
            int n = 2;
            if (this.version.value >= ProtocolVersion.TLS12.value) {
                n += SignatureAndHashAlgorithm.encodedLength();
            }
            return n + this.signature.length;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            // The same field order as the parsing constructor: the hash byte, the signature byte,
            // then the length-prefixed signature.
            if (this.version.value >= ProtocolVersion.TLS12.value) {
                handshakeOutput.writeByte(this.signatureScheme.getHash());
                handshakeOutput.writeByte(this.signatureScheme.getSignature());
            }
            handshakeOutput.writeVector16(this.signature);
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            // The header line is printed every time; the scheme name is printed only under debug
            // and only for TLS 1.2, where signatureScheme is non-null.
            printStream.println(CertificateVerify.strings[2]);
            if (HandshakeMessage.debug != null) {
                if (Debug.isOn(CertificateVerify.strings[1])) {
                    if (this.version.value >= ProtocolVersion.TLS12.value) {
                        printStream.println(String.valueOf(CertificateVerify.strings[0]) + this.signatureScheme.getName());
                    }
                }
            }
        }
        
        static {
            final int[] key = { 4, 126, 82, 104, 91 };
            strings = new String[] {
                decode("W\0275\006:p\013 \015{E\0225\007)m\012:\005a$", key), decode("r\033 \0124w\033", key), decode(".TxH\030a\014&\001=m\0353\034>R\033 \001=}", key), decode("Q\020!\035+t\021 \034>`^!\001<j\037&\035)a^3\004<k\014;\0343i^;\006{G\033 \0342b\0271\011/a(7\0322b\007", key), decode("V-\023", key),
                decode("I:g\0115`-\032)js\027&\000\011W?", key), decode("A=", key), decode("J1\034-,m\012:-\030@-\023", key), decode("J1\034-,m\012:,\010E", key), decode("Q\020!\035+t\021 \034>`^9\015\"$\037>\0174v\027&\0006>^", key),
                decode("@-\023", key), decode("V-\023", key)
            };
        }
    }
    
    /**
     * ClientHello message: the offered version, the client random, the session id, the cipher
     * suite list, the compression methods and the extensions.
     */
    static final class ClientHello extends HandshakeMessage
    {
        ProtocolVersion version;
        HandshakeRandom random;
        SessionId sessionId;
        CipherSuiteList cipherSuites;
        byte[] compressionMethods;
        HelloExtensions extensions;
        /**
         * A list holding the single compression method 0, which the building constructor always
         * offers.
         */
        private static final byte[] NULL_COMPRESSION;
        private static final String[] strings;
        
        @Override
        int getType() {
            return CLIENT_HELLO;
        }
        
        /**
         * Building constructor. Elliptic-curve extensions are added only when the suite list
         * contains an ECDH suite, and a new random is drawn from the given SecureRandom.
         */
        ClientHello(final SecureRandom secureRandom, final ProtocolVersion version, final SessionId sessionId, final CipherSuiteList cipherSuites) {
            this.extensions = new HelloExtensions();
            this.version = version;
            this.sessionId = sessionId;
            this.cipherSuites = cipherSuites;
            if (cipherSuites.hasEcdhSuite()) {
                if (version.value >= ProtocolVersion.TLS12.value) {
                    // From TLS 1.2 on, JsseOptions.ecMode selects the groups: 0 uses
                    // SupportedGroups.DEFAULT, 1 sends the two ids 23 and 24, and any other value
                    // sends id 24 alone. Before TLS 1.2, DEFAULT is sent whatever the mode.
                    if (JsseOptions.ecMode == 0) {
                        this.extensions.add(SupportedGroups.DEFAULT);
                    }
                    else {
                        int[] groups;
                        if (JsseOptions.ecMode == 1) {
                            groups = new int[] { 23, 24 };
                        }
                        else {
                            groups = new int[] { 24 };
                        }
                        this.extensions.add(new SupportedGroups(groups));
                    }
                }
                else {
                    this.extensions.add(SupportedGroups.DEFAULT);
                }
                // The point-formats extension is added with the groups extension whenever an ECDH
                // suite is offered.
                this.extensions.add(HelloExtensionType.EC_POINT_FORMATS);
            }
            this.random = new HandshakeRandom(secureRandom);
            this.compressionMethods = ClientHello.NULL_COMPRESSION;
        }
        
        /**
         * Parsing constructor; the fields are read in wire order, and the extensions are read only
         * if bytes remain.
         */
        ClientHello(final HandshakeInput handshakeInput, final int messageLength) throws IOException {
            this.extensions = new HelloExtensions();
            // Two bytes, the major version and then the minor version, combined by
            // ProtocolVersion.of.
            this.version = ProtocolVersion.of(handshakeInput.readByte(), handshakeInput.readByte());
            this.random = new HandshakeRandom(handshakeInput);
            this.sessionId = new SessionId(handshakeInput.readVector8());
            this.cipherSuites = new CipherSuiteList(handshakeInput);
            this.compressionMethods = handshakeInput.readVector8();
            // getLength at this point counts only the fields read so far and the empty extensions;
            // if it differs from the declared message length, the remaining bytes are parsed as
            // extensions.
            if (this.getLength() != messageLength) {
                this.extensions = new HelloExtensions(handshakeInput);
            }
        }
        
        CipherSuiteList getCipherSuites() {
            return this.cipherSuites;
        }
        
        /**
         * If building the extension throws IOException, the exception is dropped and the hello
         * goes out without a server name extension.
         */
        void addServerNames(final List<SNIServerName> list) {
            try {
                this.extensions.add(new ServerNameExtension(list));
            }
            catch (IOException ex) {}
        }
        
        /**
         * Replaces the list after construction; getLength and writeBody read the field live, so
         * the new list is what gets sent.
         */
        void setCipherSuites(final CipherSuiteList cipherSuites) {
            this.cipherSuites = cipherSuites;
        }
        
        /**
         * Adds a signature-algorithms extension built from the given collection to the extensions
         * already present.
         */
        void addSignatureAlgorithms(final Collection<SignatureAndHashAlgorithm> collection) {
            final SignatureAlgorithmsExtension obj = new SignatureAlgorithmsExtension(collection);
            this.extensions.add(obj);
        }
        
        @Override
        int getLength() {
            // The 38 fixed bytes are 2 for the version, 32 for the random, 1 for the session id
            // length, 2 for the suite list length and 1 for the compression list length. Each
            // suite adds 2 bytes; for example, with a 32-byte session id, 10 suites and one
            // compression method the total is 91 plus the extension bytes.
            return 38 + this.sessionId.getLength() + this.cipherSuites.size() * 2 + this.compressionMethods.length + this.extensions.getLength();
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            // Write order matches the parsing constructor, so a message written here parses back
            // field for field.
            handshakeOutput.writeByte(this.version.major);
            handshakeOutput.writeByte(this.version.minor);
            this.random.writeTo(handshakeOutput);
            handshakeOutput.writeVector8(this.sessionId.getBytes());
            this.cipherSuites.writeTo(handshakeOutput);
            handshakeOutput.writeVector8(this.compressionMethods);
            this.extensions.writeTo(handshakeOutput);
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            // The version is printed every time; the random, the session id, the suites, the
            // compression methods and the extensions are printed only under debug.
            printStream.println(String.valueOf(ClientHello.strings[1]) + this.version);
            if (HandshakeMessage.debug != null && Debug.isOn(ClientHello.strings[5])) {
                printStream.print(ClientHello.strings[4]);
                this.random.print(printStream);
                printStream.print(ClientHello.strings[0]);
                printStream.println(this.sessionId);
                printStream.println(String.valueOf(ClientHello.strings[2]) + this.cipherSuites);
                Debug.println(printStream, ClientHello.strings[3], this.compressionMethods);
                this.extensions.print(printStream);
                printStream.println(ClientHello.strings[6]);
            }
        }
        
        static {
            final int[] key = { 84, 124, 24, 45, 99 };
            strings = new String[] {
                decode("\007\031k^\012;\0228d'n\\8", key), decode("~V2\015 8\025}C\027\034\031tA\014x\\", key), decode("\027\025hE\006&\\KX\012 \031k\027C", key), decode("\027\023u]\0211\017kD\014:\\UH\027<\023|^", key), decode("\006\035vI\0149?wB\010=\031\"\015C", key),
                decode("\"\031jO\014'\031", key), decode("~V2", key)
            };
            NULL_COMPRESSION = new byte[] { 0 };
        }
    }
    
    /**
     * ServerHello message: the chosen version, the server random, the session id, one cipher
     * suite, one compression method and optional extensions.
     */
    static final class ServerHello extends HandshakeMessage
    {
        ProtocolVersion version;
        HandshakeRandom random;
        SessionId sessionId;
        CipherSuite cipherSuite;
        byte compressionMethod;
        HelloExtensions extensions;
        int messageLength;
        private static final String[] strings;
        
        @Override
        int getType() {
            return SERVER_HELLO;
        }
        
        /**
         * Leaves everything except the extensions null. The caller must set version, random,
         * sessionId and cipherSuite before getLength or writeBody, since both dereference these
         * fields.
         */
        ServerHello() {
            this.extensions = new HelloExtensions();
        }
        
        /**
         * Parses in wire order; the extensions are read only when the declared length exceeds the
         * fixed part, as in ClientHello.
         */
        ServerHello(final HandshakeInput handshakeInput, final int messageLength) throws IOException {
            this.extensions = new HelloExtensions();
            this.version = ProtocolVersion.of(handshakeInput.readByte(), handshakeInput.readByte());
            this.random = new HandshakeRandom(handshakeInput);
            this.sessionId = new SessionId(handshakeInput.readVector8());
            // The suite arrives as two bytes, the high byte first, and CipherSuite.forId resolves
            // it.
            this.cipherSuite = CipherSuite.forId(handshakeInput.readByte(), handshakeInput.readByte());
            this.compressionMethod = (byte)handshakeInput.readByte();
            if (this.getLength() != messageLength) {
                this.extensions = new HelloExtensions(handshakeInput);
            }
        }
        
        @Override
        int getLength() {
            // The 38 fixed bytes are 2 for the version, 32 for the random, 1 for the session id
            // length, 2 for the suite and 1 for the compression method.
            return 38 + this.sessionId.getLength() + this.extensions.getLength();
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.writeByte(this.version.major);
            handshakeOutput.writeByte(this.version.minor);
            this.random.writeTo(handshakeOutput);
            handshakeOutput.writeVector8(this.sessionId.getBytes());
            // Splits the 16-bit suite id big-endian; for example, id 0x1234 is written as 0x12 and
            // then 0x34.
            handshakeOutput.writeByte(this.cipherSuite.id >> 8);
            handshakeOutput.writeByte(this.cipherSuite.id & 0xFF);
            handshakeOutput.writeByte(this.compressionMethod);
            this.extensions.writeTo(handshakeOutput);
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            printStream.println(String.valueOf(ServerHello.strings[4]) + this.version);
            if (HandshakeMessage.debug != null && Debug.isOn(ServerHello.strings[0])) {
                printStream.print(ServerHello.strings[5]);
                this.random.print(printStream);
                printStream.print(ServerHello.strings[1]);
                printStream.println(this.sessionId);
                printStream.println(String.valueOf(ServerHello.strings[3]) + this.cipherSuite);
                printStream.println(String.valueOf(ServerHello.strings[2]) + this.compressionMethod);
                this.extensions.print(printStream);
                printStream.println(ServerHello.strings[6]);
            }
        }
        
        static {
            final int[] key = { 11, 126, 49, 31, 2 };
            strings = new String[] {
                decode("}\033C}mx\033", key), decode("X\033Blkd\020\021VF1^\021", key), decode("H\021\\opn\015Bvme^|zvc\021U%\"", key), decode("H\027Awgy^bjk\177\033\013?", key), decode("!T\033?Qn\014GzpC\033]sm'^", key),
                decode("Y\037_{mf=^pib\033\013?\"", key), decode("!T\033", key)
            };
        }
    }
    
    /**
     * ServerHelloDone message, with an empty body; write emits only the four-byte header.
     */
    static final class ServerHelloDone extends HandshakeMessage
    {
        private static final String strings;
        
        @Override
        int getType() {
            return SERVER_HELLO_DONE;
        }
        
        ServerHelloDone() {
        }
        
        /**
         * Reads nothing, because the body is empty.
         */
        ServerHelloDone(final HandshakeInput handshakeInput) {
        }
        
        @Override
        int getLength() {
            return 0;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            printStream.println(ServerHelloDone.strings);
        }
        
        static {
            strings = decode("!d-P\007n<q\025&C+k\034;O!i\025", 11, 78, 7, 112, 84);
        }
    }
    
    /**
     * CertificateRequest message: the certificate types the server accepts, for TLS 1.2 a list of
     * signature and hash algorithms, and the distinguished names of acceptable authorities.
     */
    static final class CertificateRequest extends HandshakeMessage
    {
        /**
         * Certificate type codes as sent on the wire; print maps each one to a label, and the
         * arrays below use them.
         */
        static final int RSA_SIGN = 1;
        static final int DSS_SIGN = 2;
        static final int RSA_FIXED_DH = 3;
        static final int DSS_FIXED_DH = 4;
        static final int RSA_EPHEMERAL_DH = 5;
        static final int DSS_EPHEMERAL_DH = 6;
        static final int ECDSA_SIGN = 64;
        static final int RSA_FIXED_ECDH = 65;
        static final int ECDSA_FIXED_ECDH = 66;
        /**
         * Fixed type lists that the building constructor chooses from by configuration.
         */
        private static final byte[] rsaDssTypes;
        private static final byte[] allTypes;
        private static final byte[] ecdsaTypes;
        private static final byte[] noEcTypes;
        byte[] certificateTypes;
        /**
         * Empty before TLS 1.2; from TLS 1.2 on it is the list that is sent, or the list parsed
         * from the peer.
         */
        private Collection<SignatureAndHashAlgorithm> signatureAlgorithms;
        /**
         * Length of the algorithm list in bytes, without its own 2-byte prefix; it is 0 before TLS
         * 1.2.
         */
        private int signatureAlgorithmsLength;
        DistinguishedName[] distinguishedNames;
        ProtocolVersion version;
        private static final String[] strings2;
        
        @Override
        int getType() {
            return CERTIFICATE_REQUEST;
        }
        
        /**
         * Building constructor; each authority certificate contributes its subject name, encoded,
         * as one distinguished name.
         */
        CertificateRequest(final X509Certificate[] authorities, final CipherSuite.Kind kind, final Collection<SignatureAndHashAlgorithm> signatureAlgorithms, final ProtocolVersion version) throws IOException {
            this.version = version;
            this.distinguishedNames = new DistinguishedName[authorities.length];
            for (int i = 0; i < authorities.length; ++i) {
                final X500Principal subjectX500Principal = authorities[i].getSubjectX500Principal();
                this.distinguishedNames[i] = new DistinguishedName(subjectX500Principal);
            }
            // ecMode 1 or 2 requests ECDSA certificates only; otherwise CryptoFactory.isStrong
            // picks the list that adds the ECDSA type to the RSA and DSS types, or the RSA and DSS
            // list alone.
            if (JsseOptions.ecMode == 1 || JsseOptions.ecMode == 2) {
                this.certificateTypes = CertificateRequest.ecdsaTypes;
            }
            else if (CryptoFactory.isStrong()) {
                this.certificateTypes = CertificateRequest.allTypes;
            }
            else {
                this.certificateTypes = CertificateRequest.rsaDssTypes;
            }
            // Before TLS 1.2 the message has no algorithm list, so the list is left empty and the
            // length is left at 0.
            if (version.value < ProtocolVersion.TLS12.value) {
                this.signatureAlgorithms = new ArrayList<SignatureAndHashAlgorithm>();
                this.signatureAlgorithmsLength = 0;
                return;
            }
            // From TLS 1.2 on a non-empty algorithm list is required; null or empty input raises
            // SSLProtocolException.
            if (signatureAlgorithms == null || signatureAlgorithms.isEmpty()) {
                throw new SSLProtocolException(CertificateRequest.strings2[0]);
            }
            // Copies into a new list, so later changes to the caller's collection do not alter
            // what is sent. The length is encodedLength() times the number of entries.
            this.signatureAlgorithms = new ArrayList<SignatureAndHashAlgorithm>(signatureAlgorithms);
            this.signatureAlgorithmsLength = SignatureAndHashAlgorithm.encodedLength() * this.signatureAlgorithms.size();
        }
        
        /**
         * Parsing constructor: the types come first, then for TLS 1.2 the algorithm list, then the
         * distinguished name list.
         */
        CertificateRequest(final HandshakeInput handshakeInput, final ProtocolVersion version) throws IOException {
            this.version = version;
            this.certificateTypes = handshakeInput.readVector8();
            if (version.value >= ProtocolVersion.TLS12.value) {
                this.signatureAlgorithmsLength = handshakeInput.readShort();
                // A length below 2 cannot hold even one algorithm pair and is rejected.
                if (this.signatureAlgorithmsLength < 2) {
                    throw new SSLProtocolException(CertificateRequest.strings2[2]);
                }
                this.signatureAlgorithms = new ArrayList<SignatureAndHashAlgorithm>();
                int remaining = this.signatureAlgorithmsLength;
                int sequence = 0;
                // Reads two bytes per algorithm; sequence counts from 1, which records each
                // entry's position in the peer's list.
                while (remaining > 1) {
                    final int hash = handshakeInput.readByte();
                    final int signature = handshakeInput.readByte();
                    ++sequence;
                    final SignatureAndHashAlgorithm signatureAndHashAlgorithm = SignatureAndHashAlgorithm.create(hash, signature, sequence);
                    this.signatureAlgorithms.add(signatureAndHashAlgorithm);
                    remaining -= 2;
                }
                // An odd length leaves 1 byte over; for example, a length of 5 reads two pairs and
                // then throws here.
                if (remaining != 0) {
                    throw new SSLProtocolException(CertificateRequest.strings2[3]);
                }
            }
            else {
                this.signatureAlgorithms = new ArrayList<SignatureAndHashAlgorithm>();
                this.signatureAlgorithmsLength = 0;
            }
            int namesLength = handshakeInput.readShort();
            final ArrayList<DistinguishedName> list = new ArrayList<DistinguishedName>();
            // Each name takes a 2-byte prefix plus its bytes, so fewer than 3 bytes left cannot
            // hold another name.
            while (namesLength >= 3) {
                final DistinguishedName distinguishedName = new DistinguishedName(handshakeInput);
                list.add(distinguishedName);
                namesLength -= distinguishedName.getLength();
            }
            // The name lengths must use up the declared total exactly. With a total of 10 and a
            // name needing 11 bytes, the counter ends at -1 and the message is rejected.
            if (namesLength != 0) {
                throw new SSLProtocolException(CertificateRequest.strings2[1]);
            }
            this.distinguishedNames = list.toArray(new DistinguishedName[list.size()]);
        }
        
        /**
         * Converts each stored encoding, and a malformed one raises SSLProtocolException through
         * DistinguishedName.toPrincipal.
         */
        X500Principal[] getAuthorities() throws IOException {
            final X500Principal[] authorities = new X500Principal[this.distinguishedNames.length];
            for (int i = 0; i < this.distinguishedNames.length; ++i) {
                authorities[i] = this.distinguishedNames[i].toPrincipal();
            }
            return authorities;
        }
        
        Collection<SignatureAndHashAlgorithm> getSignatureAlgorithms() {
            return this.signatureAlgorithms;
        }
        
        @Override
        int getLength() {
            // Counts 1 byte for the types prefix, the type bytes and 2 bytes for the names prefix.
            // TLS 1.2 adds the algorithm list plus its 2-byte prefix, and each name adds its
            // prefixed length.
            int n = 1 + this.certificateTypes.length + 2;
            if (this.version.value >= ProtocolVersion.TLS12.value) {
                n += this.signatureAlgorithmsLength + 2;
            }
            for (int i = 0; i < this.distinguishedNames.length; ++i) {
                n += this.distinguishedNames[i].getLength();
            }
            return n;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.writeVector8(this.certificateTypes);
            if (this.version.value >= ProtocolVersion.TLS12.value) {
                handshakeOutput.writeShort(this.signatureAlgorithmsLength);
                // Writes the pairs in list order; the length written just before is the stored
                // value, which both constructors set to match the list.
                for (final SignatureAndHashAlgorithm signatureAndHashAlgorithm : this.signatureAlgorithms) {
                    handshakeOutput.writeByte(signatureAndHashAlgorithm.getHash());
                    handshakeOutput.writeByte(signatureAndHashAlgorithm.getSignature());
                }
            }
            // The names total is recomputed here rather than stored, and it is the same sum
            // getLength adds.
            int n = 0;
            for (int i = 0; i < this.distinguishedNames.length; ++i) {
                n += this.distinguishedNames[i].getLength();
            }
            handshakeOutput.writeShort(n);
            for (int j = 0; j < this.distinguishedNames.length; ++j) {
                this.distinguishedNames[j].write(handshakeOutput);
            }
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            // The header line is printed every time; the rest is printed only when the debug
            // instance exists and its flag is on.
            printStream.println(CertificateRequest.strings2[8]);
            if (HandshakeMessage.debug == null || !Debug.isOn(CertificateRequest.strings2[9])) {
                return;
            }
            printStream.print(CertificateRequest.strings2[7]);
            for (int i = 0; i < this.certificateTypes.length; ++i) {
                switch (this.certificateTypes[i]) {
                    case RSA_SIGN: {
                        printStream.print(CertificateRequest.strings2[10]);
                        break;
                    }
                    case DSS_SIGN: {
                        printStream.print(CertificateRequest.strings2[4]);
                        break;
                    }
                    case RSA_FIXED_DH: {
                        printStream.print(CertificateRequest.strings2[17]);
                        break;
                    }
                    case DSS_FIXED_DH: {
                        printStream.print(CertificateRequest.strings2[19]);
                        break;
                    }
                    case RSA_EPHEMERAL_DH: {
                        printStream.print(CertificateRequest.strings2[21]);
                        break;
                    }
                    case DSS_EPHEMERAL_DH: {
                        printStream.print(CertificateRequest.strings2[13]);
                        break;
                    }
                    case ECDSA_SIGN: {
                        printStream.print(CertificateRequest.strings2[15]);
                        break;
                    }
                    case RSA_FIXED_ECDH: {
                        printStream.print(CertificateRequest.strings2[18]);
                        break;
                    }
                    case ECDSA_FIXED_ECDH: {
                        printStream.print(CertificateRequest.strings2[14]);
                        break;
                    }
                    default: {
                        printStream.print(CertificateRequest.strings2[11] + this.certificateTypes[i]);
                        // An unknown type is printed both as a signed byte and masked with 0xFF;
                        // for example, 0x80 is shown as -128 and 128.
                        printStream.print(CertificateRequest.strings2[12] + (this.certificateTypes[i] & 0xFF));
                        break;
                    }
                }
                // Adds the separator between entries but not after the last one.
                if (i != this.certificateTypes.length - 1) {
                    printStream.print(CertificateRequest.strings2[22]);
                }
            }
            printStream.println();
            if (this.version.value >= ProtocolVersion.TLS12.value) {
                // Joins the algorithm names with the separator string, putting it before every
                // name except the first.
                final StringBuffer sb = new StringBuffer();
                boolean separator = false;
                for (final SignatureAndHashAlgorithm signatureAndHashAlgorithm : this.signatureAlgorithms) {
                    if (separator) {
                        sb.append(CertificateRequest.strings2[20] + signatureAndHashAlgorithm.getName());
                        continue;
                    }
                    sb.append(signatureAndHashAlgorithm.getName());
                    separator = true;
                }
                printStream.println(String.valueOf(CertificateRequest.strings2[6]) + sb);
            }
            printStream.println(CertificateRequest.strings2[5]);
            // An empty authority list prints a single line and returns without looping.
            if (this.distinguishedNames.length == 0) {
                printStream.println(CertificateRequest.strings2[16]);
                return;
            }
            for (int j = 0; j < this.distinguishedNames.length; ++j) {
                this.distinguishedNames[j].print(printStream);
            }
        }
        
        static {
            final int[] key = { 125, 23, 114, 66, 19 };
            strings2 = new String[] {
                decode("3xR1z\032y\0236f\017rR#\177\032x\000+g\025z\001bg\0227\035$u\030e", key), decode("?v\026bp\030e\006+u\024t\0236v]v\0076{\022e\0336z\030dR.v\023p\006*", key), decode("4y\004#\177\024sR1z\032y\0236f\017rR#\177\032x\000+g\025z\001b\177\030y\0256{", key), decode("2s\026b`\024p\034#g\010e\027br\021p\0350z\011\177\03713\021r\034%g\025", key), decode("9D!", key),
                decode(">r\00063<b\006*|\017~\006+v\016-", key), decode(".b\0022|\017c\027&3.~\025,r\011b\000'3<{\025-a\024c\032/`G7", key), decode(">r\00063)n\002'`G7", key), decode("W=XbP\030e\006+u\024t\0236v/r\0037v\016c", key), decode("\013r\000 |\016r", key),
                decode("/D3", key), decode(")n\002'3", key), decode("]8R", key), decode("9D!bV\015\177\027/v\017v\036bW5", key), decode("8T6\021R]Q\033:v\03177\001W5", key),
                decode("8T6\021R", key), decode("AR\0372g\004)", key), decode("/D3bU\024o\027&39_", key), decode("/D3bU\024o\027&38T6\012", key), decode("9D!bU\024o\027&39_", key),
                decode("Q7", key), decode("/D3bV\015\177\027/v\017v\036bW5", key), decode("Q7", key)
            };
            rsaDssTypes = new byte[] { RSA_SIGN, DSS_SIGN };
            allTypes = new byte[] { RSA_SIGN, DSS_SIGN, ECDSA_SIGN };
            ecdsaTypes = new byte[] { ECDSA_SIGN };
            noEcTypes = new byte[0];
        }
    }
    
    /**
     * One distinguished name, held as its encoded bytes; on the wire it is a 16-bit length prefix
     * followed by those bytes.
     */
    static final class DistinguishedName
    {
        byte[] encoded;
        
        /**
         * Reads the prefixed bytes only; it does not check them until toPrincipal or print is
         * called.
         */
        DistinguishedName(final HandshakeInput handshakeInput) throws IOException {
            this.encoded = handshakeInput.readVector16();
        }
        
        DistinguishedName(final X500Principal x500Principal) {
            this.encoded = x500Principal.getEncoded();
        }
        
        /**
         * The IllegalArgumentException from the X500Principal constructor for a malformed encoding
         * is turned into SSLProtocolException, with the original as its cause.
         */
        X500Principal toPrincipal() throws IOException {
            try {
                return new X500Principal(this.encoded);
            }
            catch (IllegalArgumentException ex) {
                throw (SSLProtocolException)new SSLProtocolException(ex.getMessage()).initCause(ex);
            }
        }
        
        /**
         * 2 bytes of length prefix plus the encoding; CertificateRequest sums these for both its
         * length and its list prefix.
         */
        int getLength() {
            return 2 + this.encoded.length;
        }
        
        void write(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.writeVector16(this.encoded);
        }
        
        void print(final PrintStream printStream) throws IOException {
            // Builds the principal directly, so a malformed encoding surfaces here as
            // IllegalArgumentException rather than the SSLProtocolException used by toPrincipal.
            final X500Principal x500Principal = new X500Principal(this.encoded);
            printStream.println("" + x500Principal.toString() + "");
        }
    }
    
    /**
     * Certificate message: a chain of X.509 certificates, sent as a 24-bit total length followed
     * by each certificate with its own 24-bit length prefix.
     */
    static final class Certificate extends HandshakeMessage
    {
        private X509Certificate[] certificates;
        /**
         * Cache of the encoded certificates, filled by the first getLength call; writeBody
         * iterates over it, so it must be filled before writing.
         */
        private List<byte[]> encodedCertificates;
        /**
         * The body length including the outer 3-byte prefix; valid only while the cache is
         * non-null.
         */
        private int encodedLength;
        private static final String[] strings;
        
        @Override
        int getType() {
            return CERTIFICATE;
        }
        
        /**
         * Stores the caller's array as it is; encoding happens later, in getLength.
         */
        Certificate(final X509Certificate[] certificates) {
            this.certificates = certificates;
        }
        
        Certificate(final HandshakeInput handshakeInput) throws IOException {
            // The total length of the chain; each loop pass subtracts 3 plus the certificate's
            // length, and the loop ends once that reaches zero or less.
            int remaining = handshakeInput.readUint24();
            final ArrayList<X509Certificate> list = new ArrayList<X509Certificate>(4);
            CertificateFactory certificateFactory = null;
            while (remaining > 0) {
                final byte[] encoded = handshakeInput.readVector24();
                remaining -= 3 + encoded.length;
                try {
                    // The factory is created on the first certificate only and reused for the
                    // rest; an empty chain never creates it.
                    if (certificateFactory == null) {
                        certificateFactory = CertificateFactory.getInstance(Certificate.strings[2], Certificate.strings[1]);
                    }
                    list.add((X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(encoded)));
                }
                catch (CertificateException ex) {
                    throw (SSLProtocolException)new SSLProtocolException(ex.getMessage()).initCause(ex);
                }
                catch (NoSuchProviderException ex) {
                    throw (SSLException)new SSLException(ex.getMessage()).initCause(ex);
                }
            }
            this.certificates = list.toArray(new X509Certificate[list.size()]);
        }
        
        X509Certificate[] getCertificates() {
            // Returns a copy of the array, so callers cannot replace entries in the stored chain.
            return this.certificates.clone();
        }
        
        @Override
        int getLength() {
            // Encodes the chain once and caches it. For example, two certificates of 800 and 1200
            // bytes give 3 + 803 + 1203 = 2009.
            if (this.encodedCertificates == null) {
                this.encodedLength = 3;
                this.encodedCertificates = new ArrayList<byte[]>(this.certificates.length);
                try {
                    for (final X509Certificate certificate : this.certificates) {
                        final byte[] encoded = certificate.getEncoded();
                        this.encodedCertificates.add(encoded);
                        this.encodedLength += encoded.length + 3;
                    }
                }
                catch (CertificateEncodingException ex) {
                    // On an encoding failure the partial cache is dropped, so a later call starts
                    // over instead of using an incomplete list.
                    this.encodedCertificates = null;
                    throw new RuntimeException(Certificate.strings[0], ex);
                }
            }
            return this.encodedLength;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            // Calling getLength here also fills the cache used by the loop, and subtracting 3
            // leaves the total of the certificate entries without the outer prefix.
            handshakeOutput.writeUint24(this.getLength() - 3);
            for (final byte[] encoded : this.encodedCertificates) {
                handshakeOutput.writeVector24(encoded);
            }
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            // The header line is printed every time; each certificate and its index are printed
            // only under debug.
            printStream.println(Certificate.strings[6]);
            if (HandshakeMessage.debug == null || !Debug.isOn(Certificate.strings[3])) {
                return;
            }
            for (int i = 0; i < this.certificates.length; ++i) {
                printStream.println(String.valueOf(Certificate.strings[4]) + i + Certificate.strings[5] + this.certificates[i]);
            }
            printStream.println(Certificate.strings[7]);
        }
        
        static {
            final int[] key = { 40, 59, 102, 118, 43 };
            strings = new String[] {
                decode("kT\023\032O\010U\011\002\013MU\005\031OM\033\005\023Y\\R\000\037HIO\003", key), decode("{n(", key), decode("p\025SF\022", key), decode("^^\024\024D[^", key), decode("KS\007\037E\010`", key),
                decode("u\033[V", key), decode("\002\021LVhMI\022\037MAX\007\002N\010X\016\027BF", key), decode("\002\021L", key)
            };
        }
    }
    
    /**
     * Diffie-Hellman ServerKeyExchange: the prime, the generator and the server public value, each
     * with a 16-bit length prefix. A signature follows when the message is signed, preceded for
     * TLS 1.2 by the algorithm bytes.
     */
    static final class DHServerKeyExchange extends ServerKeyExchange
    {
        /**
         * Big-endian magnitudes without a sign byte; the getters below read them back as positive
         * BigIntegers.
         */
        private byte[] dhP;
        private byte[] dhG;
        private byte[] dhYs;
        private boolean exportable;
        /**
         * Null for the unsigned forms; getLength, writeBody and print branch on that null.
         */
        private byte[] signature;
        private SignatureAndHashAlgorithm signatureScheme;
        ProtocolVersion version;
        private static final String[] strings;
        
        /**
         * Builds the unsigned form, whose body holds the three parameters alone.
         */
        DHServerKeyExchange(final DHParameters dhParameters, final ProtocolVersion version) {
            this.signatureScheme = null;
            this.version = version;
            this.setParams(dhParameters);
            this.signature = null;
        }
        
        /**
         * Builds the signed form. It stores the parameters first, because updateSignature reads
         * the stored arrays, and then signs the two randoms and the parameters.
         */
        DHServerKeyExchange(final DHParameters dhParameters, final PrivateKey key, final byte[] clientRandom, final byte[] serverRandom, final SecureRandom secureRandom, final SignatureAndHashAlgorithm signatureScheme, final ProtocolVersion version) throws GeneralSecurityException {
            this.signatureScheme = null;
            this.version = version;
            this.setParams(dhParameters);
            SignatureWrapper signatureWrapper;
            // TLS 1.2 uses the given scheme's engine; earlier versions choose between two fixed
            // engines by the private key's algorithm name, compared without regard to case.
            if (version.value >= ProtocolVersion.TLS12.value) {
                this.signatureScheme = signatureScheme;
                signatureWrapper = new SignatureWrapper(signatureScheme.getName(), version);
            }
            else {
                this.signatureScheme = null;
                if (key.getAlgorithm().equalsIgnoreCase(DHServerKeyExchange.strings[16])) {
                    signatureWrapper = new SignatureWrapper(DHServerKeyExchange.strings[17]);
                }
                else {
                    signatureWrapper = new SignatureWrapper(DHServerKeyExchange.strings[15]);
                }
            }
            // The order initSign, updateSignature, sign is required; updating before initSign
            // would fail.
            signatureWrapper.initSign(key, secureRandom);
            this.updateSignature(signatureWrapper, clientRandom, serverRandom);
            this.signature = signatureWrapper.sign();
        }
        
        /**
         * Parses the unsigned form; the server public value is checked against the prime and
         * generator by KeyUtil.validate before it is kept.
         */
        DHServerKeyExchange(final HandshakeInput handshakeInput, final ProtocolVersion version, final boolean exportable) throws IOException, GeneralSecurityException {
            this.signatureScheme = null;
            this.version = version;
            this.dhP = handshakeInput.readVector16();
            this.dhG = handshakeInput.readVector16();
            this.dhYs = handshakeInput.readVector16();
            KeyUtil.validate(new DHPublicKeySpec(new BigInteger(1, this.dhYs), new BigInteger(1, this.dhP), new BigInteger(1, this.dhG)));
            this.signature = null;
            this.exportable = exportable;
        }
        
        /**
         * Parses the signed form, validates the parameters, and then verifies the signature
         * against the given public key, throwing if it does not match.
         */
        DHServerKeyExchange(final HandshakeInput handshakeInput, final PublicKey key, final byte[] clientRandom, final byte[] serverRandom, final int n, final Collection<SignatureAndHashAlgorithm> supportedAlgorithms, final ProtocolVersion version, final boolean b) throws IOException, GeneralSecurityException {
            this.version = version;
            this.dhP = handshakeInput.readVector16();
            this.dhG = handshakeInput.readVector16();
            this.dhYs = handshakeInput.readVector16();
            KeyUtil.validate(new DHPublicKeySpec(new BigInteger(1, this.dhYs), new BigInteger(1, this.dhP), new BigInteger(1, this.dhG)));
            if (version.value >= ProtocolVersion.TLS12.value) {
                final int hash = handshakeInput.readByte();
                final int signature = handshakeInput.readByte();
                // For TLS 1.2 the algorithm pair is read and must be in the supported collection
                // before any verification is tried.
                this.signatureScheme = SignatureAndHashAlgorithm.create(hash, signature, 0);
                if (!supportedAlgorithms.contains(this.signatureScheme)) {
                    throw new SSLHandshakeException(DHServerKeyExchange.strings[13]);
                }
            }
            else {
                this.signatureScheme = null;
            }
            // The signature bytes are held in a local and checked once; the signature field stays
            // unset in this constructor.
            final byte[] signatureBytes = handshakeInput.readVector16();
            final String algorithm = key.getAlgorithm();
            SignatureWrapper signatureWrapper;
            if (version.value >= ProtocolVersion.TLS12.value) {
                signatureWrapper = new SignatureWrapper(this.signatureScheme.getName(), version);
            }
            else {
                final String s = algorithm;
                int n2 = -1;
                // Chooses a pre-TLS 1.2 verifier from the public key's algorithm name. The
                // hashCode switch only narrows the candidates and equals confirms; any other name
                // raises SSLKeyException.
                switch (s.hashCode()) {
                    case 67986: {
                        if (s.equals(DHServerKeyExchange.strings[11])) {
                            n2 = 0;
                        }
                        break;
                    }
                    case 81440: {
                        if (s.equals(DHServerKeyExchange.strings[10])) {
                            n2 = 1;
                        }
                        break;
                    }
                }
                switch (n2) {
                    case 0: {
                        signatureWrapper = new SignatureWrapper(DHServerKeyExchange.strings[9]);
                        break;
                    }
                    case 1: {
                        signatureWrapper = new SignatureWrapper(DHServerKeyExchange.strings[14]);
                        break;
                    }
                    default: {
                        throw new SSLKeyException(DHServerKeyExchange.strings[12]);
                    }
                }
            }
            // Verification feeds the same bytes in the same order as signing, so both sides must
            // hold identical parameter arrays and randoms.
            signatureWrapper.initVerify(key);
            this.updateSignature(signatureWrapper, clientRandom, serverRandom);
            if (!signatureWrapper.verify(signatureBytes)) {
                throw new SSLKeyException(DHServerKeyExchange.strings[8]);
            }
        }
        
        /**
         * The sign argument 1 makes the bytes read as positive, so a leading 0x80 byte does not
         * give a negative prime.
         */
        BigInteger getDhP() {
            return new BigInteger(1, this.dhP);
        }
        
        BigInteger getDhG() {
            return new BigInteger(1, this.dhG);
        }
        
        BigInteger getDhYs() {
            return new BigInteger(1, this.dhYs);
        }
        
        /**
         * Signed data is the client random, the server random, then each parameter with a 2-byte
         * big-endian length; for example, a 256-byte prime adds 0x01, 0x00 before its bytes. This
         * must match the layout that writeBody emits.
         */
        private void updateSignature(final SignatureWrapper signatureWrapper, final byte[] clientRandom, final byte[] serverRandom) throws SignatureException {
            signatureWrapper.update(clientRandom);
            signatureWrapper.update(serverRandom);
            final int length = this.dhP.length;
            signatureWrapper.update((byte)(length >> 8));
            signatureWrapper.update((byte)(length & 0xFF));
            signatureWrapper.update(this.dhP);
            final int length2 = this.dhG.length;
            signatureWrapper.update((byte)(length2 >> 8));
            signatureWrapper.update((byte)(length2 & 0xFF));
            signatureWrapper.update(this.dhG);
            final int length3 = this.dhYs.length;
            signatureWrapper.update((byte)(length3 >> 8));
            signatureWrapper.update((byte)(length3 & 0xFF));
            signatureWrapper.update(this.dhYs);
        }
        
        /**
         * Strips any sign byte, so the lengths sent and signed are those of the plain magnitudes.
         */
        private void setParams(final DHParameters dhParameters) {
            this.dhP = toUnsignedBytes(dhParameters.getP());
            this.dhG = toUnsignedBytes(dhParameters.getG());
            this.dhYs = toUnsignedBytes(dhParameters.getYs());
        }
        
        @Override
        int getLength() {
            // 6 covers the three 2-byte prefixes. A signed message adds 2 for the signature prefix
            // and the signature itself, and for TLS 1.2 also the algorithm bytes.
            int n = 6 + this.dhP.length + this.dhG.length + this.dhYs.length;
            if (this.signature != null) {
                if (this.version.value >= ProtocolVersion.TLS12.value) {
                    n += SignatureAndHashAlgorithm.encodedLength();
                }
                n += this.signature.length;
                n += 2;
            }
            return n;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.writeVector16(this.dhP);
            handshakeOutput.writeVector16(this.dhG);
            handshakeOutput.writeVector16(this.dhYs);
            // Unsigned messages end right after the three parameters.
            if (this.signature == null) {
                return;
            }
            if (this.version.value >= ProtocolVersion.TLS12.value) {
                handshakeOutput.writeByte(this.signatureScheme.getHash());
                handshakeOutput.writeByte(this.signatureScheme.getSignature());
            }
            handshakeOutput.writeVector16(this.signature);
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            // The header line is printed every time; the parameters and the signature details are
            // printed only under debug.
            printStream.println(DHServerKeyExchange.strings[3]);
            if (HandshakeMessage.debug == null || !Debug.isOn(DHServerKeyExchange.strings[2])) {
                return;
            }
            Debug.println(printStream, DHServerKeyExchange.strings[1], this.dhP);
            Debug.println(printStream, DHServerKeyExchange.strings[0], this.dhG);
            Debug.println(printStream, DHServerKeyExchange.strings[5], this.dhYs);
            if (this.signature == null) {
                printStream.println(DHServerKeyExchange.strings[4]);
                return;
            }
            if (this.version.value >= ProtocolVersion.TLS12.value) {
                printStream.println(String.valueOf(DHServerKeyExchange.strings[7]) + this.signatureScheme.getName());
            }
            printStream.println(DHServerKeyExchange.strings[6]);
        }
        
        static {
            final int[] key = { 19, 32, 97, 31, 38 };
            strings = new String[] {
                decode("WhA]G`E", key), decode("WhARIwU\015jU", key), decode("eE\023}I`E", key), decode("9\012K?bzF\007vC>h\004sJ~A\017?uvR\027zTXE\030Z^pH\000qAv", key), decode("RN\016q_~O\024l", key),
                decode("@E\023iCa\000%W\006CU\003sOp\000*z_", key), decode("@I\006qCw\000\026vR{\000\000?b@aApT3r2^\006cU\003sOp\000\012z_", key), decode("@I\006qGgU\023z\006RL\006pTzT\011r\0343", key), decode("@E\023iCa\000%W\006xE\030?PvR\010yOpA\025vI}\000\007~O\177E\005", key), decode("@h .QzT\011[uR", key),
                decode("As ", key), decode("Ws ", key), decode("@E\023iCa\000\012z_3I\022?HvI\025wCa\000\000q\006As ?H|RA~\006Ws ?MvY", key), decode("FN\022jVcO\023kCw\000\022vA}A\025jTv\000\000sA|R\010kN~\000\010q\006@E\023iCak\004fckC\011~HtE", key), decode("^dT~Hws)^\027dI\025wt@a", key),
                decode("^dT~Hws)^\027dI\025wt@a", key), decode("Ws ", key), decode("@h .QzT\011[uR", key)
            };
        }
    }
    
    /**
     * Elliptic-curve Diffie-Hellman ServerKeyExchange. It carries only the named-curve form: a
     * curve type byte, a 16-bit curve id, the encoded point with a one-byte length, and then an
     * optional signature.
     */
    static final class ECDHServerKeyExchange extends ServerKeyExchange
    {
        /**
         * Curve type codes; only NAMED_CURVE is written, and parsing rejects the other two.
         */
        private static final int EXPLICIT_PRIME = 1;
        private static final int EXPLICIT_CHAR2 = 2;
        private static final int NAMED_CURVE = 3;
        /**
         * Group id sent on the wire and included in the signed data.
         */
        private int curveId;
        private byte[] ecPoint;
        /**
         * Built on both sides: taken from the key holder when sending, rebuilt from the parsed
         * point when receiving.
         */
        private ECPublicKey publicKey;
        private byte[] signature;
        private SignatureAndHashAlgorithm signatureScheme;
        ProtocolVersion version;
        private static final String[] strings;
        
        /**
         * Building constructor. It encodes the public point and looks up its curve id; a null
         * private key leaves the message unsigned.
         */
        ECDHServerKeyExchange(final PublicKeyHolder publicKeyHolder, final PrivateKey key, final byte[] clientRandom, final byte[] serverRandom, final SecureRandom secureRandom, final SignatureAndHashAlgorithm signatureScheme, final ProtocolVersion version) throws GeneralSecurityException {
            this.signatureScheme = null;
            this.version = version;
            this.publicKey = (ECPublicKey)publicKeyHolder.getKey();
            final ECParameterSpec params = this.publicKey.getParams();
            final ECPoint w = this.publicKey.getW();
            this.ecPoint = CryptoFactory.encodePoint(w, params.getCurve());
            this.curveId = SupportedGroups.idOf(params);
            // With no private key the constructor stops here, leaving signature null, so getLength
            // and writeBody emit the parameters alone.
            if (key == null) {
                return;
            }
            SignatureWrapper signatureWrapper;
            // TLS 1.2 uses the given scheme; earlier versions pick an engine from the private
            // key's algorithm.
            if (version.value >= ProtocolVersion.TLS12.value) {
                this.signatureScheme = signatureScheme;
                signatureWrapper = new SignatureWrapper(this.signatureScheme.getName(), version);
            }
            else {
                signatureWrapper = createSignatureEngine(key.getAlgorithm(), version);
            }
            signatureWrapper.initSign(key, secureRandom);
            this.updateSignature(signatureWrapper, clientRandom, serverRandom);
            this.signature = signatureWrapper.sign();
        }
        
        /**
         * Parsing constructor. It checks the curve type, the id, its name and its parameters in
         * turn, then rebuilds the public key; it verifies a signature only when a verification key
         * is given.
         */
        ECDHServerKeyExchange(final HandshakeInput handshakeInput, final PublicKey key, final byte[] clientRandom, final byte[] serverRandom, final Collection<SignatureAndHashAlgorithm> supportedAlgorithms, final ProtocolVersion version) throws IOException, GeneralSecurityException {
            this.signatureScheme = null;
            this.version = version;
            final int curveType = handshakeInput.readByte();
            // Only the named-curve form is accepted, and the rejected type value is included in
            // the message.
            if (curveType != NAMED_CURVE) {
                throw new SSLHandshakeException(ECDHServerKeyExchange.strings[13] + curveType);
            }
            this.curveId = handshakeInput.readShort();
            // The id must pass SupportedGroups.isValid, and it must also map to a name that
            // CryptoFactory can turn into curve parameters; each step has its own error.
            if (!SupportedGroups.isValid(this.curveId)) {
                throw new SSLHandshakeException(ECDHServerKeyExchange.strings[12] + this.curveId);
            }
            final String curveName = SupportedGroups.nameOf(this.curveId);
            if (curveName == null) {
                throw new SSLHandshakeException(ECDHServerKeyExchange.strings[15] + this.curveId);
            }
            final ECParameterSpec ecParams = CryptoFactory.getEcParams(curveName);
            if (ecParams == null) {
                throw new SSLHandshakeException(ECDHServerKeyExchange.strings[10] + curveName);
            }
            this.ecPoint = handshakeInput.readVector8();
            // Decodes the point on the resolved curve, and the key factory then builds the
            // ECPublicKey from the point and the parameters.
            final ECPoint point = CryptoFactory.decodePoint(this.ecPoint, ecParams.getCurve());
            final KeyFactory keyFactory = CryptoFactory.getKeyFactory(ECDHServerKeyExchange.strings[16]);
            this.publicKey = (ECPublicKey)keyFactory.generatePublic(new ECPublicKeySpec(point, ecParams));
            // A null verification key means the message is unsigned, so no algorithm bytes or
            // signature are read.
            if (key == null) {
                return;
            }
            // For TLS 1.2 the algorithm pair must be in the supported collection, as in the other
            // signed messages.
            if (version.value >= ProtocolVersion.TLS12.value) {
                final int hash = handshakeInput.readByte();
                final int signature = handshakeInput.readByte();
                this.signatureScheme = SignatureAndHashAlgorithm.create(hash, signature, 0);
                if (!supportedAlgorithms.contains(this.signatureScheme)) {
                    throw new SSLHandshakeException(ECDHServerKeyExchange.strings[14]);
                }
            }
            this.signature = handshakeInput.readVector16();
            SignatureWrapper signatureWrapper;
            if (version.value >= ProtocolVersion.TLS12.value) {
                signatureWrapper = new SignatureWrapper(this.signatureScheme.getName(), version);
            }
            else {
                signatureWrapper = createSignatureEngine(key.getAlgorithm(), version);
            }
            signatureWrapper.initVerify(key);
            this.updateSignature(signatureWrapper, clientRandom, serverRandom);
            // A signature that does not match the parsed parameters raises SSLKeyException from
            // inside the constructor.
            if (!signatureWrapper.verify(this.signature)) {
                throw new SSLKeyException(ECDHServerKeyExchange.strings[11]);
            }
        }
        
        ECPublicKey getPublicKey() {
            return this.publicKey;
        }
        
        /**
         * Maps a key algorithm name to a pre-TLS 1.2 engine with the same hashCode-then-equals
         * pattern; an unmatched name throws NoSuchAlgorithmException.
         */
        private static SignatureWrapper createSignatureEngine(final String algorithm, final ProtocolVersion protocolVersion) throws NoSuchAlgorithmException {
            int n = -1;
            switch (algorithm.hashCode()) {
                case 2206: {
                    if (algorithm.equals(ECDHServerKeyExchange.strings[8])) {
                        n = 0;
                    }
                    break;
                }
                case 81440: {
                    if (algorithm.equals(ECDHServerKeyExchange.strings[7])) {
                        n = 1;
                    }
                    break;
                }
            }
            switch (n) {
                case 0: {
                    return new SignatureWrapper(ECDHServerKeyExchange.strings[6], protocolVersion);
                }
                case 1: {
                    return new SignatureWrapper(ECDHServerKeyExchange.strings[5], protocolVersion);
                }
                default: {
                    throw new NoSuchAlgorithmException(ECDHServerKeyExchange.strings[9]);
                }
            }
        }
        
        /**
         * Signed data is the client random, the server random, the curve type, the curve id as two
         * big-endian bytes, then the point with a one-byte length. This is byte for byte what
         * writeBody emits for the parameters.
         */
        private void updateSignature(final SignatureWrapper signatureWrapper, final byte[] clientRandom, final byte[] serverRandom) throws SignatureException {
            signatureWrapper.update(clientRandom);
            signatureWrapper.update(serverRandom);
            signatureWrapper.update((byte)NAMED_CURVE);
            signatureWrapper.update((byte)(this.curveId >> 8));
            signatureWrapper.update((byte)this.curveId);
            // The cast keeps the low eight bits, which matches the one-byte prefix that
            // writeVector8 writes.
            signatureWrapper.update((byte)this.ecPoint.length);
            signatureWrapper.update(this.ecPoint);
        }
        
        @Override
        int getLength() {
            // A signed message adds 2 for the prefix plus the signature length, and for TLS 1.2
            // the algorithm bytes.
            int n = 0;
            if (this.signature != null) {
                n = 2 + this.signature.length;
                if (this.version.value >= ProtocolVersion.TLS12.value) {
                    n += SignatureAndHashAlgorithm.encodedLength();
                }
            }
            // 4 covers the curve type byte, the 2-byte curve id and the point's 1-byte length
            // prefix.
            return 4 + this.ecPoint.length + n;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.writeByte(NAMED_CURVE);
            handshakeOutput.writeShort(this.curveId);
            handshakeOutput.writeVector8(this.ecPoint);
            if (this.signature == null) {
                return;
            }
            if (this.version.value >= ProtocolVersion.TLS12.value) {
                handshakeOutput.writeByte(this.signatureScheme.getHash());
                handshakeOutput.writeByte(this.signatureScheme.getSignature());
            }
            handshakeOutput.writeVector16(this.signature);
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            // The header line is printed every time; under debug it prints either an unsigned note
            // or, for TLS 1.2, the scheme name, and then the public key.
            printStream.println(ECDHServerKeyExchange.strings[0]);
            if (HandshakeMessage.debug == null || !Debug.isOn(ECDHServerKeyExchange.strings[1])) {
                return;
            }
            if (this.signature == null) {
                printStream.println(ECDHServerKeyExchange.strings[4]);
            }
            else if (this.version.value >= ProtocolVersion.TLS12.value) {
                printStream.println(String.valueOf(ECDHServerKeyExchange.strings[3]) + this.signatureScheme.getName());
            }
            printStream.println(String.valueOf(ECDHServerKeyExchange.strings[2]) + this.publicKey);
        }
        
        static {
            final int[] key = { 87, 2, 58, 6, 45 };
            strings = new String[] {
                decode("}(\020&h\024Fr&~2pLc_\034gCCU4j[hJ2", key), decode("!gHdB$g", key), decode("\004gHpH%\"QcTm\"", key), decode("\004k]hL#wHc\015\026n]i_>vRk\027w", key), decode("\026lUhT:mOu", key),
                decode("\032F\017gC3QrG\034 kNn\177\004C", key), decode("\004J{7Z>vRCn\023Q{", key), decode("\005Q{", key), decode("\022A", key), decode("\004gHpH%\"QcTwkI&C2kNnH%\"[h\015\022A\032hB%\"[h\015\005Q{&F2{", key),
                decode("\024wHpHwlUr\0156t[oA6`Vc\027w", key), decode("\036lLgA>f\032uD0l[rX%g\032iCwGyBewq_t[2p\032mH.\"_~N?cTaHwo_u^6e_", key), decode("\036lLgA>f\032hL:g^&N\"pLc\015>f\000&", key), decode("\002lIs]'mHrH3\"\177En\"pLcy.r_<\015", key), decode("\002lIs]'mHrH3\"IoJ9cNs_2\"[jJ8pSrE:\"Sh\015\004gHpH%I_\177h/aRgC0g", key),
                decode("\002lIs]'mHrH3\"Tg@2f\032eX%t_&D38\032", key), decode("\022A", key)
            };
        }
    }
    
    /**
     * RSA ServerKeyExchange carrying a modulus and public exponent signed together with both hello
     * randoms; there is no version-specific algorithm field.
     */
    static final class RSAServerKeyExchange extends ServerKeyExchange
    {
        private byte[] modulus;
        private byte[] publicExponent;
        /**
         * One engine held from construction on; the parsing constructor only creates it, and
         * verify later initializes it and feeds it.
         */
        private SignatureWrapper signer;
        private byte[] signature;
        private static final String[] strings;
        
        /**
         * Signed data is the client random, the server random, then the modulus and the exponent,
         * each with a 2-byte big-endian length; for example, a 128-byte modulus adds 0x00, 0x80
         * before its bytes.
         */
        private void updateSignature(final byte[] clientRandom, final byte[] serverRandom) throws SignatureException {
            this.signer.update(clientRandom);
            this.signer.update(serverRandom);
            final int length = this.modulus.length;
            this.signer.update((byte)(length >> 8));
            this.signer.update((byte)(length & 0xFF));
            this.signer.update(this.modulus);
            final int length2 = this.publicExponent.length;
            this.signer.update((byte)(length2 >> 8));
            this.signer.update((byte)(length2 & 0xFF));
            this.signer.update(this.publicExponent);
        }
        
        /**
         * Takes the modulus and exponent from the public key's RSA spec, chooses an engine by the
         * private key's algorithm name, and signs at once.
         */
        RSAServerKeyExchange(final PublicKey key, final PrivateKey privateKey, final HandshakeRandom clientRandom, final HandshakeRandom serverRandom, final SecureRandom secureRandom) throws GeneralSecurityException {
            final RSAPublicKeySpec rsaSpec = CryptoFactory.getRsaSpec(key);
            this.modulus = toUnsignedBytes(rsaSpec.getModulus());
            this.publicExponent = toUnsignedBytes(rsaSpec.getPublicExponent());
            if (privateKey.getAlgorithm().equalsIgnoreCase(RSAServerKeyExchange.strings[1])) {
                this.signer = new SignatureWrapper(RSAServerKeyExchange.strings[2]);
            }
            else {
                this.signer = new SignatureWrapper(RSAServerKeyExchange.strings[3]);
            }
            this.signer.initSign(privateKey, secureRandom);
            this.updateSignature(clientRandom.bytes, serverRandom.bytes);
            this.signature = this.signer.sign();
        }
        
        /**
         * Only reads the three vectors and picks the engine by whether the key is a DSAPublicKey;
         * the signature is checked only when verify is called.
         */
        RSAServerKeyExchange(final HandshakeInput handshakeInput, final PublicKey key) throws IOException, NoSuchAlgorithmException {
            if (key instanceof DSAPublicKey) {
                this.signer = new SignatureWrapper(RSAServerKeyExchange.strings[9]);
            }
            else {
                this.signer = new SignatureWrapper(RSAServerKeyExchange.strings[8]);
            }
            this.modulus = handshakeInput.readVector16();
            this.publicExponent = handshakeInput.readVector16();
            this.signature = handshakeInput.readVector16();
        }
        
        /**
         * Rebuilds the key from the received magnitudes read as positive numbers; any failure is
         * rethrown unchecked.
         */
        PublicKey getPublicKey() {
            try {
                return CryptoFactory.getKeyFactory(RSAServerKeyExchange.strings[0]).generatePublic(new RSAPublicKeySpec(new BigInteger(1, this.modulus), new BigInteger(1, this.publicExponent)));
            }
            catch (Exception cause) {
                throw new RuntimeException(cause);
            }
        }
        
        /**
         * initVerify resets the shared engine before the same bytes that were signed are fed again
         * in the same order.
         */
        boolean verify(final PublicKey key, final HandshakeRandom clientRandom, final HandshakeRandom serverRandom) throws GeneralSecurityException {
            this.signer.initVerify(key);
            this.updateSignature(clientRandom.bytes, serverRandom.bytes);
            return this.signer.verify(this.signature);
        }
        
        @Override
        int getLength() {
            // 6 covers the three 2-byte prefixes of the modulus, the exponent and the signature.
            return 6 + this.modulus.length + this.publicExponent.length + this.signature.length;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
            handshakeOutput.writeVector16(this.modulus);
            handshakeOutput.writeVector16(this.publicExponent);
            handshakeOutput.writeVector16(this.signature);
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            // Header first; the modulus and exponent are printed only when debug output is
            // enabled.
            printStream.println(RSAServerKeyExchange.strings[6]);
            if (HandshakeMessage.debug != null && Debug.isOn(RSAServerKeyExchange.strings[5])) {
                Debug.println(printStream, RSAServerKeyExchange.strings[4], this.modulus);
                Debug.println(printStream, RSAServerKeyExchange.strings[7], this.publicExponent);
            }
        }
        
        static {
            final int[] key = { 84, 88, 59, 60, 45 };
            strings = new String[] {
                decode("\006\013z", key), decode("\020\013z", key), decode("\007\020z\015Z=,Sx~\025", key), decode("\031\034\016]C0\013s}\034#1OT\177\007\031", key), decode("\006\013z\034`;<NPX'", key),
                decode("\"=I^B'=", key), decode("~r\021\034\177\007\031\033oH&.^Nf1!~DN<9U[H", key), decode("\006\013z\034}!:WUNt\035CLB:=UH", key), decode("\031\034\016]C0\013s}\034#1OT\177\007\031", key), decode("\007\020z\015Z=,Sx~\025", key)
            };
        }
    }
    
    /**
     * Common base that fixes the type code for the three key-exchange variants above; the body
     * layout is left to each subclass.
     */
    abstract static class ServerKeyExchange extends HandshakeMessage
    {
        @Override
        int getType() {
            return SERVER_KEY_EXCHANGE;
        }
    }
    
    /**
     * HelloRequest message, with an empty body; write emits only the header.
     */
    static final class HelloRequest extends HandshakeMessage
    {
        private static final String strings;
        
        @Override
        int getType() {
            return HELLO_REQUEST;
        }
        
        HelloRequest() {
        }
        
        /**
         * Reads nothing, because the body is empty.
         */
        HelloRequest(final HandshakeInput handshakeInput) throws IOException {
        }
        
        @Override
        int getLength() {
            // Zero, so write puts a length of 0 after the type byte and writeBody adds nothing.
            return 0;
        }
        
        @Override
        void writeBody(final HandshakeOutput handshakeOutput) throws IOException {
        }
        
        @Override
        void print(final PrintStream printStream) throws IOException {
            printStream.println(HelloRequest.strings);
        }
        
        static {
            strings = decode("J5?A\014\005sy\016\026\005n`\0047\024?=\004)\020klH", 96, 31, 21, 97, 68);
        }
    }
}
