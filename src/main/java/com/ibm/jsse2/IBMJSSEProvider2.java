/*
 * Holds two protocol flags computed once when the class loads; sslv3Disabled compares against
 * "sslv3" in lower case because disabledAlgorithms lower-cases every name.
 */
package com.ibm.jsse2;

/**
 * The provider's protocol flags.
 */
final class IBMJSSEProvider2 {

    /** SSLv3 is listed in the JDK's jdk.tls.disabledAlgorithms security property. */
    static final boolean sslv3Disabled = DefaultAlgorithmConstraints.disabledAlgorithms().contains("sslv3");
    /** The SSLContext protocol names that stand for a range enable every version. */
    static final boolean enableAllProtocols = Boolean.getBoolean("com.ibm.jsse2.enableAllProtocols");

    private IBMJSSEProvider2() {
    }
}
