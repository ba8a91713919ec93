/*
 * Generates a fresh Diffie-Hellman key pair with the JCA for a given modulus size and exposes its
 * group and public value; only the public half of the pair is kept.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import javax.crypto.interfaces.DHPublicKey;

/**
 * An ephemeral Diffie-Hellman key pair: the group (p, g) and the public value Ys.
 */
final class DHParameters {

    private final DHPublicKey publicKey;

    DHParameters(int keySize, SecureRandom random) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DiffieHellman");
        // keySize is the modulus size in bits; a size the provider does not support makes this
        // call throw.
        generator.initialize(keySize, random);
        publicKey = (DHPublicKey) generator.generateKeyPair().getPublic();
    }

    BigInteger getP() {
        return publicKey.getParams().getP();
    }

    BigInteger getG() {
        return publicKey.getParams().getG();
    }

    BigInteger getYs() {
        return publicKey.getY();
    }
}
