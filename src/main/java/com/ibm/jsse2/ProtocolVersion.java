/*
 * Models a protocol version as two wire bytes and an int value, major << 8 | minor, which
 * compareTo uses to order versions. For known versions, of and parse return the shared constants,
 * so those compare equal by identity as well as by value.
 */
package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version: its wire bytes, its number and its name.
 */
final class ProtocolVersion implements Comparable<ProtocolVersion> {

    /**
     * NONE has value -1 rather than 0xFFFF, so it sorts below every real version. It is not in
     * KNOWN, so neither of nor parse ever returns it.
     */
    static final ProtocolVersion NONE = new ProtocolVersion(0xFF, 0xFF, "NONE", -1);
    static final ProtocolVersion SSL_V2 = new ProtocolVersion(0, 2, "SSLv2Hello");
    static final ProtocolVersion SSL_V3 = new ProtocolVersion(3, 0, "SSLv3");
    static final ProtocolVersion TLS_V1 = new ProtocolVersion(3, 1, "TLSv1");
    static final ProtocolVersion TLS_V1_1 = new ProtocolVersion(3, 2, "TLSv1.1");
    static final ProtocolVersion TLS_V1_2 = new ProtocolVersion(3, 3, "TLSv1.2");

    /**
     * These aliases are the same instances as the constants above, not copies.
     */
    static final ProtocolVersion TLS10 = TLS_V1;
    static final ProtocolVersion TLS11 = TLS_V1_1;
    static final ProtocolVersion TLS12 = TLS_V1_2;
    /** The first version whose records carry an explicit IV or nonce. */
    static final ProtocolVersion EXPLICIT_NONCE_MIN = TLS_V1_1;

    private static final ProtocolVersion[] KNOWN = { SSL_V2, SSL_V3, TLS_V1, TLS_V1_1, TLS_V1_2 };

    final byte major;
    final byte minor;
    final int value;
    final String name;

    private ProtocolVersion(int major, int minor, String name, int value) {
        this.major = (byte) major;
        this.minor = (byte) minor;
        this.name = name;
        this.value = value;
    }

    private ProtocolVersion(int major, int minor, String name) {
        // For example, TLSv1.2 is 3 << 8 | 3 = 771.
        this(major, minor, name, major << 8 | minor);
    }

    static ProtocolVersion of(int major, int minor) {
        // Both bytes are masked to 0..255, so signed bytes read off the wire still match; for
        // example, (byte) 3, (byte) 3 finds TLS_V1_2.
        int value = (major & 0xFF) << 8 | minor & 0xFF;
        for (ProtocolVersion v : KNOWN) {
            if (v.value == value) {
                return v;
            }
        }
        // An unknown version gets a fresh instance on each call, named like Unknown-3.4, so it
        // must be compared by value, not by identity.
        return new ProtocolVersion(major & 0xFF, minor & 0xFF, "Unknown-" + (major & 0xFF) + "." + (minor & 0xFF));
    }

    static ProtocolVersion parse(String name) {
        for (ProtocolVersion v : KNOWN) {
            // Names match exactly and with case; SSL_V2 is found as SSLv2Hello.
            if (v.name.equals(name)) {
                return v;
            }
        }
        throw new IllegalArgumentException("Unsupported protocol version: " + name);
    }

    @Override
    public int compareTo(ProtocolVersion other) {
        return Integer.compare(value, other.value);
    }

    @Override
    public String toString() {
        return name;
    }
}
