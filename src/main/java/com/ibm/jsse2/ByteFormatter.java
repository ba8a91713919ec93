/*
 * Buffers decrypted application data between arrival and the reader: put appends a record's
 * content after whatever is still unread and raises the ready flag, while read and available
 * consume from the current position.
 */
package com.ibm.jsse2;

import java.util.Arrays;

/**
 * The application data received and not yet read.
 */
final class ByteFormatter {

    private byte[] data = new byte[0];
    private int position;
    private boolean ready;

    /** Whether application data has arrived. */
    boolean isReady() {
        return ready;
    }

    int available() {
        return data.length - position;
    }

    int read(byte[] b, int offset, int length) {
        int n = Math.min(length, available());
        System.arraycopy(data, position, b, offset, n);
        position += n;
        return n;
    }

    /** Adds the content of an application data record. */
    void put(byte[] content) {
        // Keeps the unread tail and grows it for the new content: 10 bytes with 4 read plus 3 new
        // gives a 9-byte array, the 6 unread bytes first. The next line's available() still uses
        // the old data and position, so data and position change only after it.
        byte[] rest = Arrays.copyOfRange(data, position, data.length + content.length);
        System.arraycopy(content, 0, rest, available(), content.length);
        data = rest;
        position = 0;
        ready = true;
    }

    static String typeName(byte type) {
        switch (type) {
        case 20:
            return "change_cipher_spec";
        case 21:
            return "alert";
        case 22:
            return "handshake";
        case 23:
            return "application_data";
        default:
            // Masked so a negative byte prints unsigned: (byte) 0xFF gives "unknown(255)".
            return "unknown(" + (type & 0xFF) + ")";
        }
    }
}
