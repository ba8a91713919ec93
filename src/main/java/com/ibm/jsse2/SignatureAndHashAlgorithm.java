/*
 * Keeps a hash id and a signature id, each in 0..255, plus the scheme's place in a received list.
 * getName looks both ids up in two tables. equals and hashCode ignore the place, so the same
 * scheme from two lists matches.
 */
package com.ibm.jsse2;

/**
 * A TLS 1.2 signature scheme: a hash id and a signature id, and its JCA name.
 */
final class SignatureAndHashAlgorithm {

    /**
     * Indexed by hash id; for example, id 4 is SHA256.
     */
    private static final String[] HASHES = { "NONE", "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };
    /**
     * Indexed by signature id; for example, id 1 is RSA.
     */
    private static final String[] SIGNATURES = { "ANONYMOUS", "RSA", "DSA", "ECDSA" };

    private final int hash;
    private final int signature;
    /** The place of the scheme in the peer's list. */
    final int sequence;

    private SignatureAndHashAlgorithm(int hash, int signature, int sequence) {
        this.hash = hash;
        this.signature = signature;
        this.sequence = sequence;
    }

    static SignatureAndHashAlgorithm create(int hash, int signature, int sequence) {
        // Masking turns signed bytes read off the wire into 0..255.
        return new SignatureAndHashAlgorithm(hash & 0xFF, signature & 0xFF, sequence);
    }

    static int encodedLength() {
        return 2;
    }

    int getHash() {
        return hash;
    }

    int getSignature() {
        return signature;
    }

    /** The JCA signature name, e.g. SHA256withRSA. */
    String getName() {
        // For example, hash 4 and signature 1 give SHA256withRSA. An id past either table's end
        // gives the Unknown form.
        if (hash < HASHES.length && signature < SIGNATURES.length) {
            return HASHES[hash] + "with" + SIGNATURES[signature];
        }
        return "Unknown(hash:" + hash + ", signature:" + signature + ")";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SignatureAndHashAlgorithm && ((SignatureAndHashAlgorithm) o).hash == hash
                && ((SignatureAndHashAlgorithm) o).signature == signature;
    }

    @Override
    public int hashCode() {
        // Distinct for any two ids in 0..255, since hash fills the high byte and signature the low
        // byte.
        return hash << 8 | signature;
    }

    @Override
    public String toString() {
        return getName();
    }
}
