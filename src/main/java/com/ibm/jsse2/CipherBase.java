/*
 * Builds the per-record MAC header from a version and a running sequence number, which lives in
 * the instance and advances on each buildHeader call, so one instance serves one direction and
 * headers must be built in record order. The base class reports zero lengths and an empty MAC;
 * subclasses override these methods.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * The MAC side of one direction of a connection: its protocol version and sequence number.
 * A plain CipherBase computes no MAC (null and AEAD suites); HmacCipher computes one.
 */
class CipherBase {

    private static final byte[] NO_MAC = new byte[0];

    final ProtocolVersion protocolVersion;
    private long sequenceNumber;

    CipherBase() {
        this(ProtocolVersion.NONE);
    }

    CipherBase(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * The header a record's MAC (or AEAD additional data) covers: sequence number, type,
     * the version from TLS 1.0, and length. Each call takes the next sequence number.
     */
    final byte[] buildHeader(byte type, int length) {
        boolean tls = protocolVersion.value >= ProtocolVersion.TLS10.value;
        // For TLS, 13 bytes: 8 of sequence number, 1 type, 2 version, 2 length; below TLS 1.0 the
        // version is left out, giving 11.
        ByteBuffer header = ByteBuffer.allocate(tls ? 13 : 11);
        // Post-increment: the first record's header carries 0, the next 1.
        header.putLong(sequenceNumber++).put(type);
        if (tls) {
            header.put(protocolVersion.major).put(protocolVersion.minor);
        }
        // The cast keeps only the low 16 bits of length.
        return header.putShort((short) length).array();
    }

    int getKeyLength() {
        return 0;
    }

    int getNonceLength() {
        return 0;
    }

    int getBlockLength() {
        return 0;
    }

    void release() {
    }

    byte[] computeMac(byte contentType, ByteBuffer buffer, boolean omitLength) {
        // The same shared empty array is returned on every call, so callers must not write into
        // it.
        return NO_MAC;
    }

    byte[] computeMac(byte contentType, byte[] messageBuffer, int offset, int length, boolean omitLength) {
        return NO_MAC;
    }
}
