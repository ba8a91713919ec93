/*
 * Encodes the supported groups extension, type 10, as a 16-bit-length list of 16-bit curve ids. It
 * also maps between ids, curve names and curve parameters. IDS and NAMES are parallel arrays, with
 * one curve per index, and idOf and nameOf rely on that.
 */
package com.ibm.jsse2;

import java.security.spec.ECParameterSpec;

/**
 * The supported groups (elliptic curves) extension, with the named curves it knows.
 */
final class SupportedGroups extends HelloExtensionType {

    private static final int[] IDS = { 23, 24, 25 };
    private static final String[] NAMES = { "secp256r1", "secp384r1", "secp521r1" };

    /**
     * Encodes as 0006 0017 0018 0019 inside the extension.
     */
    static final SupportedGroups DEFAULT = new SupportedGroups(IDS);

    SupportedGroups(int[] ids) {
        super(10, vector16(out -> {
            for (int id : ids) {
                out.writeShort(id);
            }
        }));
    }

    /** The id of the named curve with these parameters, or -1. */
    static int idOf(ECParameterSpec params) {
        for (int i = 0; i < IDS.length; i++) {
            // A curve name the provider lacks gives null and is skipped.
            ECParameterSpec named = CryptoFactory.getEcParams(NAMES[i]);
            // Matches on curve and generator only.
            if (named != null && named.getCurve().equals(params.getCurve())
                && named.getGenerator().equals(params.getGenerator())) {
                return IDS[i];
            }
        }
        return -1;
    }

    /** Whether the id is one of the named curves of RFC 4492 (1 to 25). */
    static boolean isValid(int id) {
        // Accepts ids this class has no name for, such as 1, while nameOf still returns null for
        // them.
        return id >= 1 && id <= 25;
    }

    /** The name of a named curve known here, or null. */
    static String nameOf(int id) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i] == id) {
                return NAMES[i];
            }
        }
        return null;
    }
}
