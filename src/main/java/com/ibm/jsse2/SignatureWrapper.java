/*
 * Wraps a JCA Signature so callers sign and verify the same way for any algorithm name, including
 * MD5andSHA1withRSA. For that name, update feeds the MD5 and SHA-1 digests instead of the
 * signature. sign and verify then pass the 16-byte MD5 result followed by the 20-byte SHA-1 result
 * to NONEwithRSA, 36 bytes in all. Callers call initSign or initVerify, then update, then sign or
 * verify.
 */
package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

/**
 * A JCA Signature by name, except the TLS 1.0/1.1 RSA signature (MD5andSHA1withRSA), which
 * signs MD5(data) || SHA1(data) with NONEwithRSA.
 */
final class SignatureWrapper {

    static final String RSA_MD5_SHA1 = "MD5andSHA1withRSA";

    private final Signature signature;
    private MessageDigest md5;
    private MessageDigest sha1;

    SignatureWrapper(String algorithm) throws NoSuchAlgorithmException {
        // The special name is matched regardless of case.
        if (algorithm.equalsIgnoreCase(RSA_MD5_SHA1)) {
            signature = Signature.getInstance("NONEwithRSA");
            md5 = MessageDigest.getInstance("MD5");
            sha1 = MessageDigest.getInstance("SHA-1");
        } else {
            signature = Signature.getInstance(algorithm);
        }
    }

    SignatureWrapper(String algorithm, ProtocolVersion version) throws NoSuchAlgorithmException {
        // The version is not used; this behaves exactly like the one-argument constructor.
        this(algorithm);
    }

    /** Hands over digests already fed, for the MD5andSHA1withRSA signature. */
    void setDigests(MessageDigest md5, MessageDigest sha1) {
        // Whatever was fed to the replaced digests is not signed; only what these digests hold
        // plus later updates counts. Once md5 is non-null, update feeds the digests instead of the
        // signature.
        this.md5 = md5;
        this.sha1 = sha1;
    }

    void initSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
        signature.initSign(key, random);
    }

    void initVerify(PublicKey key) throws InvalidKeyException {
        signature.initVerify(key);
    }

    void update(byte[] data) throws SignatureException {
        // A non-null md5 marks the digest path.
        if (md5 != null) {
            md5.update(data);
            sha1.update(data);
        } else {
            signature.update(data);
        }
    }

    void update(byte b) throws SignatureException {
        update(new byte[] { b });
    }

    byte[] sign() throws SignatureException {
        feedDigests();
        return signature.sign();
    }

    boolean verify(byte[] signatureBytes) throws SignatureException {
        feedDigests();
        return signature.verify(signatureBytes);
    }

    private void feedDigests() throws SignatureException {
        if (md5 != null) {
            // digest() also resets each digest. MD5 goes ahead of SHA-1 in the signed input.
            signature.update(md5.digest());
            signature.update(sha1.digest());
        }
    }
}
