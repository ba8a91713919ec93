/*
 * Encodes the signature_algorithms extension, type 13, as a 16-bit-length list of two-byte schemes
 * with the hash byte first. One scheme with hash 4 and signature 1 becomes 0002 0401 inside the
 * extension.
 */
package com.ibm.jsse2;

import java.util.Collection;

/**
 * The signature_algorithms extension.
 */
final class SignatureAlgorithmsExtension extends HelloExtensionType {

    SignatureAlgorithmsExtension(Collection<SignatureAndHashAlgorithm> algorithms) {
        super(13, vector16(out -> {
            for (SignatureAndHashAlgorithm algorithm : algorithms) {
                out.writeByte(algorithm.getHash());
                out.writeByte(algorithm.getSignature());
            }
        }));
    }
}
