/*
 * Decodes big-endian integers and length-prefixed vectors from a handshake body. Every read goes
 * through readFully, which checks the remaining bytes first, so a short body throws instead of
 * yielding partial data.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;

import javax.net.ssl.SSLProtocolException;

/**
 * Reads the fields of one handshake message body. Reading past its end is an SSLProtocolException.
 */
final class HandshakeInput extends ByteArrayInputStream {

    HandshakeInput(byte[] body) {
        super(body);
    }

    int readByte() throws SSLProtocolException {
        return readFully(1)[0] & 0xFF;
    }

    int readShort() throws SSLProtocolException {
        byte[] b = readFully(2);
        return (b[0] & 0xFF) << 8 | b[1] & 0xFF;
    }

    int readUint24() throws SSLProtocolException {
        byte[] b = readFully(3);
        // Big-endian: bytes 01 02 03 give 66051.
        return (b[0] & 0xFF) << 16 | (b[1] & 0xFF) << 8 | b[2] & 0xFF;
    }

    byte[] readVector8() throws SSLProtocolException {
        // One length byte, 0 to 255, then that many bytes; a zero length gives an empty array.
        return readFully(readByte());
    }

    byte[] readVector16() throws SSLProtocolException {
        return readFully(readShort());
    }

    byte[] readVector24() throws SSLProtocolException {
        return readFully(readUint24());
    }

    byte[] readFully(int length) throws SSLProtocolException {
        // Checked before reading, so nothing is consumed when the request is too long.
        if (length > available()) {
            throw new SSLProtocolException("Handshake message too short: " + length + " bytes wanted, "
                    + available() + " left");
        }
        byte[] b = new byte[length];
        read(b, 0, length);
        return b;
    }
}
