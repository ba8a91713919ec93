/*
 * Checks names against the TLS disabled-algorithm list, refusing one if any of its
 * underscore-separated parts is listed, and only then asks the additional constraints; a null
 * additional object permits everything.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Security;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Refuses the algorithms, and the cipher suites with a part, that the JDK's
 * jdk.tls.disabledAlgorithms security property lists; then applies the constraints given.
 */
final class DefaultAlgorithmConstraints implements AlgorithmConstraints {

    private final AlgorithmConstraints additional;

    DefaultAlgorithmConstraints(AlgorithmConstraints additional) {
        this.additional = additional;
    }

    /** The algorithm names of jdk.tls.disabledAlgorithms, in lower case, without their constraints. */
    static Set<String> disabledAlgorithms() {
        Set<String> names = new HashSet<>();
        String property = Security.getProperty("jdk.tls.disabledAlgorithms");
        if (property != null) {
            // The property is read again on every call, so changes take effect at once. Quotes are
            // dropped and each entry keeps only its first word: "RSA keySize < 1024" adds "rsa",
            // so here the whole algorithm is refused.
            for (String entry : property.replace("\"", "").split(",")) {
                String name = entry.trim().split("\\s+")[0];
                if (!name.isEmpty()) {
                    names.add(name.toLowerCase(Locale.ROOT));
                }
            }
        }
        return names;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        // Underscores at both ends let parts match at the edges: with "rsa" listed,
        // "TLS_RSA_WITH_AES_128_CBC_SHA" becomes "_tls_rsa_with_aes_128_cbc_sha_" and is refused,
        // while "sha" matches its last part but never "SHA256".
        String parts = "_" + algorithm.toLowerCase(Locale.ROOT) + "_";
        for (String disabled : disabledAlgorithms()) {
            if (parts.contains("_" + disabled + "_")) {
                return false;
            }
        }
        return additional == null || additional.permits(primitives, algorithm, parameters);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        // Key-only checks do not consult the disabled list.
        return additional == null || additional.permits(primitives, key);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
            AlgorithmParameters parameters) {
        return permits(primitives, algorithm, parameters)
                && (additional == null || additional.permits(primitives, algorithm, key, parameters));
    }
}
