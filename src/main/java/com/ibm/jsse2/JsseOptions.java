/*
 * Reads each option once when the class loads, so setting a property later has no effect.
 */
package com.ibm.jsse2;

/**
 * Options of the package, each read once from a system property named after it.
 * The defaults (0, false) give the unrestricted behaviour.
 */
final class JsseOptions {

    /** 1: the two Suite B GCM suites first; 2: the 256-bit one first. */
    static final int suitePreference = Integer.getInteger("com.ibm.jsse2.suitePreference", 0);
    /** 1: the P-256 and P-384 curves only; 2: P-384 only. */
    static final int ecMode = Integer.getInteger("com.ibm.jsse2.ecMode", 0);
    /** 1: TLSv1.2 only; 2: TLSv1 to TLSv1.2. */
    private static final int mode = Integer.getInteger("com.ibm.jsse2.mode", 0);
    /**
     * Integer.getInteger falls back to 0 when the property is missing or not a valid integer.
     */
    private static final int flags = Integer.getInteger("com.ibm.jsse2.flags", 0);
    /**
     * Boolean.getBoolean is true only for the text "true", in any letter case.
     */
    private static final boolean strict = Boolean.getBoolean("com.ibm.jsse2.strict");
    private static final boolean restricted = Boolean.getBoolean("com.ibm.jsse2.restricted");

    private JsseOptions() {
    }

    static int getMode() {
        return mode;
    }

    static int getFlags() {
        return flags;
    }

    static boolean isStrict() {
        return strict;
    }

    static boolean isRestrictedMode() {
        return restricted;
    }
}
