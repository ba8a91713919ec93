/*
 * Keeps extensions in the order added or parsed and writes them as one block: a 16-bit total
 * length, then each extension. With none, nothing is written at all.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The extensions of a hello message.
 */
final class HelloExtensions {

    private final List<HelloExtensionType> extensions = new ArrayList<>();

    HelloExtensions() {
    }

    HelloExtensions(HandshakeInput input) throws IOException {
        HandshakeInput entries = new HandshakeInput(input.readVector16());
        // Each entry is a 2-byte type and a 16-bit-prefixed body; an entry cut short throws
        // SSLProtocolException.
        while (entries.available() > 0) {
            add(new HelloExtensionType(entries.readShort(), entries.readVector16()));
        }
    }

    void add(HelloExtensionType extension) {
        extensions.add(extension);
    }

    int getLength() {
        if (extensions.isEmpty()) {
            return 0;
        }
        // Counts the 2-byte block length: one extension with a 2-byte body gives 2 + 6 = 8, and
        // writeTo then writes 6 as the length.
        int length = 2;
        for (HelloExtensionType extension : extensions) {
            length += extension.getLength();
        }
        return length;
    }

    void writeTo(HandshakeOutput out) throws IOException {
        if (!extensions.isEmpty()) {
            out.writeShort(getLength() - 2);
            for (HelloExtensionType extension : extensions) {
                extension.writeTo(out);
            }
        }
    }

    void print(PrintStream s) {
        for (HelloExtensionType extension : extensions) {
            s.println(extension);
        }
    }
}
