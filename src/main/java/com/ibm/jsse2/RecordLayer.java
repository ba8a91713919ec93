/*
 * Collects one record's fragment in the inherited byte array. seal then replaces the fragment with
 * the finished record, built by a subclass's writeFragment. flushRecord either sends the record
 * through the subclass's sendBytes or appends it to a held batch. Both end with reset, so one
 * instance is reused record after record.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One record of a content type being written: the fragment is collected here, then sealed
 * (MAC and encryption, with the record header) and sent.
 */
abstract class RecordLayer extends ByteArrayOutputStream {

    static final Debug debug = Debug.getInstance("ssl");

    private final byte contentType;
    /** The version the records carry. */
    ProtocolVersion protocolVersion = ProtocolVersion.TLS10;

    RecordLayer(byte contentType, int size) {
        super(size);
        this.contentType = contentType;
    }

    byte contentType() {
        return contentType;
    }

    boolean isEmpty() {
        // count is the number of bytes ByteArrayOutputStream holds.
        return count == 0;
    }

    /** Replaces the fragment held by the whole record: header, then the fragment MACed and encrypted. */
    void seal(CipherBase cipher, MessageEncoder encoder) throws IOException {
        // toByteArray copies the fragment, so the reset below cannot disturb the data being
        // sealed.
        RecordBuffer record = new RecordBuffer(toByteArray());
        writeFragment(record, cipher, encoder, count);
        reset();
        // Only bytes up to the buffer's position are written back, which are the bytes of the
        // built record.
        write(record.buffer.array(), 0, record.buffer.position());
    }

    abstract void writeFragment(RecordBuffer data, CipherBase cipher, MessageEncoder encoder, int length)
            throws IOException;

    /** Sends the record held (or adds it to heldRecords), then holds nothing. */
    void flushRecord(OutputStream out, boolean holdRecord, ByteArrayOutputStream heldRecords) throws IOException {
        if (holdRecord) {
            // Held records pile up in heldRecords, so several can later go out together.
            writeTo(heldRecords);
        } else {
            sendBytes(out, buf, 0, count, 0);
        }
        reset();
    }

    abstract void sendBytes(OutputStream out, byte[] buffer, int offset, int length, int flags) throws IOException;
}
