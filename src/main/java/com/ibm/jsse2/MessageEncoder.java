/*
 * Holds one direction's bulk cipher and turns record fragments into ciphertext and back. A CBC
 * cipher is initialized once in the constructor and keeps its chaining state from record to
 * record, so records must pass through in wire order. A GCM cipher is initialized again for every
 * record by initAead. When writing, explicitNonce does that. When reading, decrypt does it from
 * the fragment's first 8 bytes. Writers use headerSize and explicitNonce to lay out a record and
 * then call encrypt. Readers call decrypt, which checks the MAC or tag through the CipherBase
 * passed in.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.SSLException;

/**
 * The bulk cipher state of one direction of a connection: none, a CBC block cipher,
 * or a GCM AEAD cipher. It encrypts the records written and opens the records read.
 */
final class MessageEncoder {

    /**
     * GCM tag size in bytes. initAead passes it as 128 bits, and decrypt needs at least this many
     * bytes after the nonce.
     */
    private static final int TAG_LENGTH = 16;

    private final ProtocolVersion version;
    private final Cipher cipher;
    private final boolean aead;
    private final SecretKey key;
    private final byte[] fixedIv;
    private final int mode;
    private final SecureRandom random;

    /**
     * @param suite the suite whose bulk cipher this is (none for a NULL suite)
     * @param key the write key, null for a NULL suite
     * @param iv the CBC IV, or the 4-byte GCM salt
     */
    MessageEncoder(CipherSuite suite, ProtocolVersion version, SecretKey key, byte[] iv, boolean encrypt,
            SecureRandom random) throws GeneralSecurityException {
        this.version = version;
        this.key = key;
        this.fixedIv = iv;
        this.random = random;
        this.aead = suite.aead;
        this.mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        // A suite with no transformation gets no cipher object at all, which is what isNull and
        // isBlock test.
        this.cipher = suite.transformation == null ? null : CryptoFactory.getCipher(suite.transformation);
        // Only CBC is initialized here, because its IV is used once and chaining then carries over
        // records. GCM waits for each record's nonce.
        if (isBlock()) {
            cipher.init(mode, key, new IvParameterSpec(iv));
        }
    }

    boolean isNull() {
        return cipher == null;
    }

    boolean isBlock() {
        return cipher != null && !aead;
    }

    boolean isAead() {
        return aead;
    }

    /** The explicit IV or nonce bytes that precede a record's data, from TLS 1.1. */
    int headerSize() {
        if (aead) {
            return 8;
        }
        // Before TLS 1.1 a CBC record has no explicit IV, so nothing precedes the data. For
        // example, AES gives 16 under TLS 1.2 and 0 under TLS 1.0.
        return isBlock() && version.value >= ProtocolVersion.EXPLICIT_NONCE_MIN.value ? cipher.getBlockSize() : 0;
    }

    /**
     * CBC: a random block, encrypted ahead of the data. GCM: the sequence number, which with
     * the fixed IV makes the nonce; the record header is the additional data.
     */
    byte[] explicitNonce(CipherBase mac, byte type, int length) throws IOException {
        if (!aead) {
            byte[] block = new byte[cipher.getBlockSize()];
            random.nextBytes(block);
            return block;
        }
        // The first 8 header bytes become the explicit nonce. This must run before encrypt, since
        // initAead installs this record's nonce and additional data.
        byte[] header = mac.buildHeader(type, length);
        byte[] nonce = Arrays.copyOf(header, 8);
        initAead(nonce, header);
        return nonce;
    }

    private void initAead(byte[] nonce, byte[] header) throws SSLException {
        // The full nonce is fixedIv followed by the explicit part, so a 4-byte salt gives 4 + 8 =
        // 12 bytes.
        byte[] iv = Arrays.copyOf(fixedIv, fixedIv.length + nonce.length);
        System.arraycopy(nonce, 0, iv, fixedIv.length, nonce.length);
        try {
            cipher.init(mode, key, new GCMParameterSpec(TAG_LENGTH * 8, iv));
            cipher.updateAAD(header);
        } catch (GeneralSecurityException e) {
            throw new SSLException(e);
        }
    }

    /**
     * Encrypts the buffer's remaining bytes in place (a block cipher pads them first), using room
     * up to limit; leaves position and limit at the end of the result.
     */
    void encrypt(ByteBuffer buffer, int limit) throws IOException {
        int start = buffer.position();
        if (isBlock()) {
            int blockSize = cipher.getBlockSize();
            // Padding is always 1 to blockSize bytes, each holding padding - 1. For example, 20
            // bytes with 16-byte blocks get 12 bytes of value 11, making 32.
            int padding = blockSize - buffer.remaining() % blockSize;
            int end = buffer.limit();
            // The limit is raised first because an absolute put rejects indexes at or past the
            // limit. The caller must leave that much capacity.
            buffer.limit(end + padding);
            for (int i = 0; i < padding; i++) {
                buffer.put(end + i, (byte) (padding - 1));
            }
        }
        // The output view shares the buffer's content, so encryption runs in place. Its wider
        // limit gives GCM room to write the tag past the input's end.
        ByteBuffer output = buffer.duplicate();
        output.limit(limit);
        try {
            // GCM ends the record with doFinal, which appends the tag. CBC uses update so the
            // chain continues into the next record.
            int length = aead ? cipher.doFinal(buffer, output) : cipher.update(buffer, output);
            // Position and limit both move to the end of the result; for example, 32 bytes
            // encrypted from start 5 leave both at 37.
            buffer.limit(start + length);
            buffer.position(start + length);
        } catch (GeneralSecurityException e) {
            throw new SSLException(e);
        }
    }

    /** Decrypts a record's fragment and checks its MAC or tag; returns the content. */
    byte[] decrypt(CipherBase mac, byte type, byte[] fragment) throws IOException {
        byte[] plain = fragment;
        try {
            if (aead) {
                // Fewer than 8 nonce bytes plus 16 tag bytes cannot form a record.
                if (fragment.length < 8 + TAG_LENGTH) {
                    throw new SSLException("Record too short");
                }
                byte[] nonce = Arrays.copyOf(fragment, 8);
                // The additional data carries the plaintext length, which is the fragment minus
                // nonce and tag; for example, 100 - 8 - 16 = 76.
                byte[] header = mac.buildHeader(type, fragment.length - 8 - TAG_LENGTH);
                initAead(nonce, header);
                // GCM doFinal checks the tag before returning plaintext, so AEAD records skip the
                // MAC steps below. A mismatch arrives as AEADBadTagException.
                return cipher.doFinal(fragment, 8, fragment.length - 8);
            }
            if (isBlock()) {
                // mac.getKeyLength serves as the MAC size here, so removePadding can demand room
                // for the MAC.
                plain = removePadding(cipher.update(fragment), mac.getKeyLength());
            }
        } catch (AEADBadTagException e) {
            throw new SSLException("Bad record MAC", e);
        } catch (GeneralSecurityException e) {
            throw new SSLException(e);
        }
        // For a NULL cipher, plain is the fragment itself. In every case the MAC is the last
        // getKeyLength bytes.
        int length = plain.length - mac.getKeyLength();
        if (length < 0) {
            throw new SSLException("Record too short");
        }
        byte[] expected = mac.computeMac(type, plain, 0, length, false);
        // MessageDigest.isEqual compares both arrays in full rather than stopping at the first
        // differing byte.
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(plain, length, plain.length))) {
            throw new SSLException("Bad record MAC");
        }
        return Arrays.copyOf(plain, length);
    }

    private byte[] removePadding(byte[] decrypted, int macLength) throws SSLException {
        // With an explicit IV, the first block of decrypted output is that IV and is dropped.
        int start = headerSize();
        // Empty input gives -1, which fails the check below.
        int padding = decrypted.length == 0 ? -1 : decrypted[decrypted.length - 1] & 0xFF;
        // For example, 48 bytes ending in 11 give end 36, removing 11 padding bytes plus the
        // length byte. With start 16 and a 20-byte MAC, 36 - 16 = 20 passes.
        int end = decrypted.length - padding - 1;
        if (padding < 0 || end - start < macLength) {
            throw new SSLException("Bad record padding");
        }
        // SSLv3 padding content is not checked. From TLS 1.0 on, every byte from end to the last
        // must equal the padding value.
        for (int i = end; version.value >= ProtocolVersion.TLS10.value && i < decrypted.length; i++) {
            if (decrypted[i] != (byte) padding) {
                throw new SSLException("Bad record padding");
            }
        }
        return Arrays.copyOfRange(decrypted, start, end);
    }
}
