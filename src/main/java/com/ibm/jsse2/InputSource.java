/*
 * Pulls one record at a time from the stream: readRecord reads the 5-byte header and the fragment,
 * has the decoder decrypt it with the given MAC state, then passes application data to the
 * formatter or acts on an alert. The closed flag, set by end of stream, closing alerts, failures
 * or close, makes bufferedBytes report 0.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * Reads the records of a connection and opens them with the reading cipher state; the
 * application data goes to a ByteFormatter. Closed by close_notify or the end of the stream.
 */
final class InputSource {

    private final InputStream in;
    private final MessageEncoder decoder;
    private final CipherBase mac;
    private boolean closed;

    InputSource(InputStream in, MessageEncoder decoder, CipherBase mac) {
        this.in = in;
        this.decoder = decoder;
        this.mac = mac;
    }

    boolean isClosed() {
        return closed;
    }

    /** The bytes received and not yet read as records. */
    int bufferedBytes() throws IOException {
        return closed ? 0 : in.available();
    }

    void readRecord(ByteFormatter formatter) throws IOException {
        byte[] header = in.readNBytes(5);
        // End of stream before any header byte is a clean close, not an error.
        if (header.length == 0) {
            closed = true;
            return;
        }
        // A partial header gets length -1, so the zero-byte read below never matches it and the
        // record is reported as truncated.
        int length = header.length < 5 ? -1 : (header[3] & 0xFF) << 8 | header[4] & 0xFF;
        byte[] fragment = in.readNBytes(Math.max(length, 0));
        if (fragment.length != length) {
            throw new SSLException("Record truncated");
        }
        // Every record is decrypted before its type is checked.
        byte[] content = decoder.decrypt(mac, header[0], fragment);
        if (header[0] == 23) {
            formatter.put(content);
        } else if (header[0] == 21 && content.length == 2) {
            // content[0] is the alert level and content[1] the description: close_notify (0) or a
            // fatal level (2) closes, and a warning with any other description is ignored.
            closed = content[1] == 0 || content[0] == 2;
            if (content[1] != 0 && closed) {
                throw new SSLException("Received fatal alert: " + content[1]);
            }
        } else {
            // Any other type, handshake included, and alerts not exactly 2 bytes long are
            // rejected.
            throw new SSLProtocolException("Unexpected " + ByteFormatter.typeName(header[0]) + " record");
        }
    }

    /** Closes the source and throws the failure as an IOException. */
    void handleException(Exception e) throws IOException {
        closed = true;
        if (e instanceof IOException) {
            throw (IOException) e;
        }
        throw new SSLException(e);
    }

    void close() throws IOException {
        closed = true;
        in.close();
    }
}
