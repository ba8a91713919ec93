/*
 * Reads javax.net.debug once when the class loads, so later changes to it are not seen. A null
 * from getInstance is how callers learn tracing is off.
 */
package com.ibm.jsse2;

import java.io.PrintStream;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Debug tracing, switched on by the javax.net.debug system property ("all", or the option names).
 */
final class Debug {

    private static final String options =
            System.getProperty("javax.net.debug", "").toLowerCase(Locale.ROOT);

    private Debug() {
    }

    /** A Debug when javax.net.debug names the option (or "all"), else null. */
    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        // Matching is by substring on the lower-cased property: "ssl,handshake" turns on "ssl" and
        // "handshake", and also any option whose name is contained in them.
        return !options.isEmpty() && (options.contains("all") || options.contains(option.toLowerCase(Locale.ROOT)));
    }

    /** Prints the label and the data in hex. */
    static void println(PrintStream s, String label, byte[] data) {
        // E.g. label "key" with bytes 0x0A, 0xFF prints "key: { 0A FF }".
        s.println(label + ": { " + (data == null ? "null" : HexFormat.ofDelimiter(" ").withUpperCase().formatHex(data)) + " }");
    }
}
