/*
 * Runs hello writing without a connection: the message goes through HandshakeOutput into a
 * RecordOutput that frames it as a handshake record (type 22) on an in-memory stream, and the
 * bytes are then parsed back with HandshakeInput.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Example: a ClientHello for the default protocol versions and cipher suites, written as a
 * handshake record onto a byte stream, printed in hex, then read back and printed.
 */
public final class ClientHelloExample {

    public static void main(String[] args) throws Exception {
        ProtocolVersion version = VersionSet.getDefaultVersions().maxVersion;
        HandshakeMessage.ClientHello hello = new HandshakeMessage.ClientHello(new SecureRandom(), version,
                new SessionId(new byte[0]), CipherSuiteList.getDefault());

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        RecordOutput record = new RecordOutput((byte) 22, new SslContext(new Transport(wire)));
        // Set before the record is written.
        record.protocolVersion = version;
        hello.write(new HandshakeOutput(record));
        // The record goes out under TLS_NULL_WITH_NULL_NULL, as no keys exist before the
        // handshake.
        MessageEncoder initial = new MessageEncoder(CipherSuite.forName("TLS_NULL_WITH_NULL_NULL"), version, null, null,
                true, null);
        record.writeRecord(HmacCipher.instance, initial);
        byte[] bytes = wire.toByteArray();
        System.out.println("Record: " + HexFormat.of().formatHex(bytes));

        // Skips the 5-byte record header (type, version, length); what remains is the handshake
        // message: 1 type byte, a 3-byte length, then the body.
        HandshakeInput message = new HandshakeInput(Arrays.copyOfRange(bytes, 5, bytes.length));
        message.readByte(); // the message type
        int length = message.readUint24();
        new HandshakeMessage.ClientHello(message, length).print(System.out);
    }
}
