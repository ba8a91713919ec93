/*
 * Runs in its own class so its static block can turn on availableIncludesBuffered before
 * RecordInputStream loads. With the property on, available() after one read counts the unread rest
 * of the first record plus the bytes of later records not yet decoded.
 * RecordLayerTest.availableSkipCloseAndEndOfStream pins the default behaviour.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** RecordInputStream reads its property when it loads: set here first. */
class RecordInputStreamBufferedTest {

    static {
        System.setProperty("com.ibm.jsse2.availableIncludesBuffered", "true");
    }

    @Test
    void availableCountsTheBytesNotYetReadAsRecords() throws Exception {
        RecordLayerTest.Side r = new RecordLayerTest.Side(RecordLayerTest.NULL, "TLSv1", false);
        byte[] wire = RecordLayerTest.write(new RecordLayerTest.Side(RecordLayerTest.NULL, "TLSv1", true), RecordLayerTest.DATA);
        int p = RecordLayerTest.openHandshake(wire, r);
        RecordInputStream in = RecordLayerTest.open(wire, p, wire.length, r);
        // Reading one byte makes the stream decode the first application record.
        in.read();
        // 16383 bytes of the first record, and the records after it (16409 bytes long)
        assertEquals(16383 + wire.length - p - 16409, in.available());
    }
}
