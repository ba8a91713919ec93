/*
 * Wraps outgoing data and a larger output buffer so records can be built back to back. transfer
 * copies the next chunk of data to the buffer's position. reset reopens the limit without moving
 * the position, so each record starts where the last one ended.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * Application data to send, and the buffer its records are built in, one after another.
 */
final class RecordBuffer {

    /** The records built so far, from position 0 to the position. */
    final ByteBuffer buffer;
    private final ByteBuffer data;

    RecordBuffer(byte[] data) {
        this.data = ByteBuffer.wrap(data);
        // Room for the data plus 128 bytes for each started chunk, plus two more. For example,
        // 20000 bytes give 20000 / 15846 + 2 = 3 extra units, so 20384 bytes.
        this.buffer = ByteBuffer.allocate(data.length + 128 * (data.length / 15846 + 2));
    }

    /** The bytes of data not yet put in a record. */
    int remaining() {
        return data.remaining();
    }

    /** Moves the next n bytes of data into the buffer, at its position. */
    void transfer(int n) {
        ByteBuffer next = data.slice();
        // n must not exceed remaining(), or limit throws.
        next.limit(n);
        buffer.put(next);
        data.position(data.position() + n);
    }

    /** Opens the whole buffer again for the next record. */
    void reset() {
        buffer.limit(buffer.capacity());
    }
}
