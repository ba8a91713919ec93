/*
 * Represents one hello extension as a type id and an opaque body, written as a two-byte type then
 * a two-byte length and the body. vector16 helps build bodies that themselves start with a 16-bit
 * length.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HexFormat;

/**
 * A hello extension: its type id and its body.
 */
class HelloExtensionType {

    /** ec_point_formats: uncompressed only. */
    static final HelloExtensionType EC_POINT_FORMATS = new HelloExtensionType(11, new byte[] { 1, 0 });

    final int type;
    final byte[] body;

    HelloExtensionType(int type, byte[] body) {
        this.type = type;
        this.body = body;
    }

    int getLength() {
        // 2 bytes of type, 2 of length, then the body: EC_POINT_FORMATS gives 6.
        return 4 + body.length;
    }

    void writeTo(HandshakeOutput out) throws IOException {
        out.writeShort(type);
        out.writeVector16(body);
    }

    /** Builds a body: a 16-bit length, then what the writer puts. */
    interface BodyWriter {
        void write(HandshakeOutput out) throws IOException;
    }

    static byte[] vector16(BodyWriter writer) {
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            writer.write(new HandshakeOutput(content));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The content is gathered first because its length must precede it.
            new HandshakeOutput(body).writeVector16(content.toByteArray());
            return body.toByteArray();
        } catch (IOException e) {
            // Only the writer can throw, since byte array streams do not; rethrown unchecked so
            // callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        return "Extension " + type + ": { " + HexFormat.ofDelimiter(" ").formatHex(body) + " }";
    }
}
