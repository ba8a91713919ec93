/*
 * Generates an elliptic curve key pair on a curve given by name and keeps only its public half.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

/**
 * An ephemeral elliptic curve key pair on a named curve.
 */
final class PublicKeyHolder {

    private final PublicKey key;

    PublicKeyHolder(String curveName, SecureRandom random) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // A curve name the provider does not know makes initialize throw, so construction fails
        // instead of yielding a key.
        generator.initialize(new ECGenParameterSpec(curveName), random);
        key = generator.generateKeyPair().getPublic();
    }

    PublicKey getKey() {
        return key;
    }
}
