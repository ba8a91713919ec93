/*
 * Wraps the JCA getInstance calls so the package obtains Mac, Cipher, KeyGenerator and KeyFactory
 * engines in one place. The plain getters take the first provider in JCA preference order, while
 * the fallback getters pin SunJCE and fail with NoSuchAlgorithmException when it is not installed.
 * It also shares one SecureRandom, resolves named EC curves and encodes points through an internal
 * JDK class.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLProtocolException;

import sun.security.util.ECUtil;

/**
 * Hands out the JCA engines: the JCA's choice, or the JDK's own SunJCE provider as the fallback.
 */
final class CryptoFactory {

    /**
     * One instance shared by every caller of getSecureRandom.
     */
    private static final SecureRandom random = new SecureRandom();

    private CryptoFactory() {
    }

    static Mac getMac(String algorithm) throws NoSuchAlgorithmException {
        return Mac.getInstance(algorithm);
    }

    static KeyGenerator getKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyGenerator.getInstance(algorithm);
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }

    static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(algorithm);
    }

    static KeyGenerator getFallbackKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyGenerator.getInstance(algorithm, fallbackProvider());
    }

    static Cipher getFallbackCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation, fallbackProvider());
    }

    private static Provider fallbackProvider() throws NoSuchAlgorithmException {
        // Looked up by name on each call, so a provider removed later makes the next call fail.
        Provider provider = Security.getProvider("SunJCE");
        if (provider == null) {
            throw new NoSuchAlgorithmException("SunJCE provider not installed");
        }
        return provider;
    }

    static SecureRandom getSecureRandom() {
        return random;
    }

    static RSAPublicKeySpec getRsaSpec(PublicKey key) throws GeneralSecurityException {
        // Throws if the key cannot be expressed as an RSA modulus and exponent, e.g. a key that is
        // not RSA.
        return getKeyFactory("RSA").getKeySpec(key, RSAPublicKeySpec.class);
    }

    /** The parameters of a named curve, or null if they can't be had here. */
    static ECParameterSpec getEcParams(String curveName) {
        try {
            // Any failure, from an unknown curve name to no EC provider, gives null instead of an
            // exception, so callers must check.
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec(curveName));
            return params.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** The uncompressed X9.62 form of a point. */
    static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        return ECUtil.encodePoint(point, curve);
    }

    static ECPoint decodePoint(byte[] encoded, EllipticCurve curve) throws IOException {
        return ECUtil.decodePoint(encoded, curve);
    }

    static boolean isStrong() {
        // Reports the com.ibm.jsse2.restricted option, fixed when JsseOptions loads.
        return JsseOptions.isRestrictedMode();
    }
}
