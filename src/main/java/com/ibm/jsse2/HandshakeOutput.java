/*
 * Encodes big-endian integers and length-prefixed vectors onto the wrapped stream, passing each
 * byte straight through with no buffering of its own.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the fields of handshake messages into another stream, such as a RecordOutput.
 */
final class HandshakeOutput extends OutputStream {

    private final OutputStream out;

    HandshakeOutput(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    void writeByte(int b) throws IOException {
        out.write(b);
    }

    void writeShort(int s) throws IOException {
        // write(int) keeps only the low 8 bits, so 0x1234 writes 12 then 34 and bits above 16 are
        // dropped.
        out.write(s >> 8);
        out.write(s);
    }

    void writeUint24(int i) throws IOException {
        out.write(i >> 16);
        writeShort(i);
    }

    void writeVector8(byte[] b) throws IOException {
        // Callers must keep b.length within 255, as the prefix keeps only the low byte.
        writeByte(b.length);
        write(b);
    }

    void writeVector16(byte[] b) throws IOException {
        writeShort(b.length);
        write(b);
    }

    void writeVector24(byte[] b) throws IOException {
        writeUint24(b.length);
        write(b);
    }
}
