/*
 * Shares a connection's Transport among its record writers and decides whether a write must be
 * split.
 */
package com.ibm.jsse2;

/**
 * What the record writers of a connection share: the transport, and the record split rule.
 */
final class SslContext {

    final Transport transport;

    SslContext(Transport transport) {
        this.transport = transport;
    }

    /** CBC records before TLS 1.1 are split 1/n-1, so that the first block's IV is not known ahead. */
    boolean needsRecordSplit(MessageEncoder encoder, ProtocolVersion version) {
        // NULL and GCM encoders never split, and neither do CBC encoders from TLS 1.1 on. For
        // example, TLS 1.0 with CBC has value 769, below 770, so it splits.
        return encoder.isBlock() && version.value < ProtocolVersion.TLS11.value;
    }
}
