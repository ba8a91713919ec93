/*
 * Keeps session id bytes in its own copy and hands out copies, so changes to a caller's array
 * never reach it. toString prints lowercase hex pairs, such as {01, 02, 03}.
 */
package com.ibm.jsse2;

import java.util.HexFormat;

/**
 * A session id of up to 32 bytes.
 */
final class SessionId {

    private final byte[] id;

    SessionId(byte[] id) {
        this.id = id.clone();
    }

    int getLength() {
        return id.length;
    }

    byte[] getBytes() {
        return id.clone();
    }

    @Override
    public String toString() {
        return "{" + HexFormat.ofDelimiter(", ").formatHex(id) + "}";
    }
}
