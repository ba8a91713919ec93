/*
 * Encodes the server_name extension, type 0, as a 16-bit-length list of entries, each a type byte
 * and a 16-bit-length name. One 11-byte host name gives a 1 + 2 + 11 = 14 byte entry.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SNIServerName;

/**
 * The server_name extension.
 */
final class ServerNameExtension extends HelloExtensionType {

    ServerNameExtension(List<SNIServerName> names) throws IOException {
        super(0, vector16(out -> {
            for (SNIServerName name : names) {
                out.writeByte(name.getType());
                out.writeVector16(name.getEncoded());
            }
        }));
    }
}
