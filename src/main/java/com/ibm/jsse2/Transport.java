/*
 * Writes built records to the connection's stream and flushes at once.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Puts the records onto the connection's stream.
 */
final class Transport {

    private final OutputStream out;

    Transport(OutputStream out) {
        this.out = out;
    }

    void write(ByteBuffer records) throws IOException {
        // Reads straight from the backing array, so the buffer must have one. The array offset
        // plus the position marks the first record byte.
        out.write(records.array(), records.arrayOffset() + records.position(), records.remaining());
        // Marks every written byte as consumed.
        records.position(records.limit());
        out.flush();
    }
}
