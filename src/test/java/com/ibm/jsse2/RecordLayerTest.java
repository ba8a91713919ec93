/*
 * Writes a handshake record, 20000 bytes of application data and a close_notify alert through
 * RecordOutput for several suites and versions. It then reads them back with a reading Side built
 * from the same fixed key material. The record lengths, the MACs, the decoded data, and how
 * available, skip, close and end of stream behave are all checked. RecordInputStreamBufferedTest
 * reuses Side, write, openHandshake, open, NULL and DATA. A reading Side must open the handshake
 * record first, so its sequence number and cipher state line up with the writer before the data
 * records are read.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.pkcs11.P11Key;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class RecordLayerTest {

    static final String NULL = "SSL_RSA_WITH_NULL_SHA", CBC = "TLS_RSA_WITH_AES_128_CBC_SHA",
            GCM = "TLS_RSA_WITH_AES_128_GCM_SHA256";
    /** Suite, version, length of the first application data record. */
    static final String[][] CASES = { { NULL, "TLSv1", "16404" }, { CBC, "TLSv1", "32" },
            { CBC, "TLSv1.1", "16432" }, { GCM, "TLSv1.2", "16408" } };
    /**
     * 20000 bytes needs two records. The fixed seed makes the content the same on every run.
     */
    static final byte[] DATA = new byte[20000];

    static {
        new Random(7).nextBytes(DATA);
    }

    /** One direction of a connection: its encoder and its MAC. */
    static final class Side {
        final ProtocolVersion v;
        final MessageEncoder enc;
        final CipherBase mac;

        Side(String suite, String version, boolean write) throws Exception {
            CipherSuite cs = CipherSuite.forName(suite);
            v = ProtocolVersion.parse(version);
            // Suites with no transformation (the NULL one) get no cipher key. The IV array is 4
            // bytes for AEAD and 16 for CBC.
            enc = new MessageEncoder(cs, v, cs.transformation == null ? null : new SecretKeySpec(new byte[16], "AES"),
                    new byte[cs.aead ? 4 : 16], write, new SecureRandom());
            // AEAD suites use a plain CipherBase, with no separate MAC. Other suites use an HMAC
            // with a 20-byte key.
            mac = cs.aead ? new CipherBase(v) : new HmacCipher(cs.macAlg, v, new SecretKeySpec(new byte[20], "Mac"));
        }
    }

    /** A handshake record, the data as application data and close_notify, as sent. */
    static byte[] write(Side w, byte[] data) throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        SslContext ctx = new SslContext(new Transport(wire));
        RecordOutput hs = record(22, ctx, w), app = record(23, ctx, w), alert = record(21, ctx, w);
        // The handshake body is the 16-bit-length vector 0, 3, 1, 2, 3, which openHandshake
        // expects after decryption.
        new HandshakeOutput(hs).writeVector16(new byte[] { 1, 2, 3 });
        hs.writeRecord(w.mac, w.enc);
        RecordBuffer rb = new RecordBuffer(data);
        // Each writeData call takes at most one record's worth from the buffer, so this loops
        // until the data is used up.
        while (rb.remaining() > 0) {
            app.writeData(rb, w.mac, w.enc);
        }
        ctx.transport.write(rb.buffer.flip());
        // Alert level 1 and description 0, the close_notify alert in TLS.
        alert.write(new byte[] { 1, 0 });
        alert.writeRecord(w.mac, w.enc);
        return wire.toByteArray();
    }

    static RecordOutput record(int type, SslContext ctx, Side w) {
        RecordOutput out = new RecordOutput((byte) type, ctx);
        out.protocolVersion = w.v;
        return out;
    }

    /** Checks and opens the handshake record; returns where the next record starts. */
    static int openHandshake(byte[] wire, Side r) throws IOException {
        // Record header: type 22, then major version 3 and the Side's minor version. The
        // big-endian length in bytes 3 and 4 gives the record end at 5 + length.
        assertArrayEquals(new byte[] { 22, 3, r.v.minor }, Arrays.copyOf(wire, 3));
        int end = 5 + ((wire[3] & 0xFF) << 8 | wire[4] & 0xFF);
        assertArrayEquals(new byte[] { 0, 3, 1, 2, 3 }, r.enc.decrypt(r.mac, (byte) 22, Arrays.copyOfRange(wire, 5, end)));
        return end;
    }

    static RecordInputStream open(byte[] wire, int from, int to, Side r) {
        // The reader sees only wire[from, to), so the end of the stream can be placed before the
        // alert.
        return new RecordInputStream(new InputSource(new ByteArrayInputStream(wire, from, to - from), r.enc, r.mac));
    }

    /**
     * Reference MAC computed over the pseudo-header and then the data, to compare with HmacCipher.
     */
    static byte[] mac(String alg, SecretKey key, ByteBuffer header, byte[] data) throws Exception {
        Mac m = Mac.getInstance(alg);
        m.init(key);
        m.update(header.array());
        return m.doFinal(data);
    }

    @Test
    void recordMac() throws Exception {
        byte[] data = { 1, 2, 3, 4, 5 };
        Object[][] kinds = { { CipherSuite.M_MD5, "HmacMD5", "SslMacMD5" }, { CipherSuite.M_SHA, "HmacSHA1", "SslMacSHA1" },
                { CipherSuite.M_SHA256, "HmacSHA256", null }, { CipherSuite.M_SHA384, "HmacSHA384", null } };
        for (Object[] k : kinds) {
            CipherSuite.CipherSuiteKind kind = (CipherSuite.CipherSuiteKind) k[0];
            byte[] bytes = new byte[kind.keyLength];
            Arrays.fill(bytes, (byte) 7);
            SecretKey key = new SecretKeySpec(bytes, "Mac");
            HmacCipher a = new HmacCipher(kind, ProtocolVersion.TLS12, key), b = new HmacCipher(kind, ProtocolVersion.TLS12, key);
            for (long seq = 0; seq < 2; seq++) {
                // TLS MAC pseudo-header of 13 bytes: 8-byte sequence number, type 23, version 3.3
                // and length 5. a and b each compute one MAC per pass, so both are at sequence
                // numbers 0 and then 1.
                ByteBuffer header = ByteBuffer.allocate(13).putLong(seq).put(new byte[] { 23, 3, 3, 0, 5 });
                byte[] expected = mac((String) k[1], key, header, data);
                assertArrayEquals(expected, a.computeMac((byte) 23, data, 0, 5, false));
                assertArrayEquals(expected, b.computeMac((byte) 23, ByteBuffer.wrap(data), false));
            }
            if (k[2] != null) {
                HmacCipher ssl = new HmacCipher(kind, ProtocolVersion.SSL_V3, key);
                // The SSLv3 pseudo-header has no version bytes, so it is 11 bytes.
                ByteBuffer header = ByteBuffer.allocate(11).putLong(0).put(new byte[] { 22, 0, 5 });
                assertArrayEquals(mac((String) k[2], key, header, data), ssl.computeMac((byte) 22, data, 0, 5, false));
            }
        }
        // The shared instance yields an empty MAC.
        assertEquals(0, HmacCipher.instance.computeMac((byte) 23, data, 0, 5, false).length);
        P11Key p11 = new P11Key("HmacSHA1", new byte[20]);
        new HmacCipher(CipherSuite.M_SHA, ProtocolVersion.TLS12, p11).release();
        assertNull(p11.getEncoded());
    }

    @Test
    void writtenRecordsReadBack() throws Exception {
        for (String[] c : CASES) {
            Side r = new Side(c[0], c[1], false);
            byte[] wire = write(new Side(c[0], c[1], true), DATA);
            int p = openHandshake(wire, r);
            assertArrayEquals(new byte[] { 23, 3, r.v.minor }, Arrays.copyOfRange(wire, p, p + 3));
            assertEquals(Integer.parseInt(c[2]), (wire[p + 3] & 0xFF) << 8 | wire[p + 4] & 0xFF, c[0] + c[1]);
            RecordInputStream in = open(wire, p, wire.length, r);
            assertArrayEquals(DATA, in.readAllBytes());
            assertEquals(-1, in.read());
        }
    }

    @Test
    void availableSkipCloseAndEndOfStream() throws Exception {
        Side r = new Side(NULL, "TLSv1", false);
        byte[] wire = write(new Side(NULL, "TLSv1", true), DATA);
        int p = openHandshake(wire, r);
        RecordInputStream in = open(wire, p, wire.length, r);
        // Before any read, nothing has been decoded, so nothing counts as available.
        assertEquals(0, in.available());
        assertEquals(DATA[0] & 0xFF, in.read());
        // The first record holds 16384 bytes, and one has been read.
        assertEquals(16383, in.available());
        assertEquals(16400, in.skip(16400));
        // After 1 + 16400 bytes, the second record (3616 bytes) has 17 of them consumed, leaving
        // 3599 = 20000 − 16401.
        assertEquals(DATA.length - 16401, in.available());
        assertEquals(DATA[16401] & 0xFF, in.read());
        in.close();
        assertEquals(-1, in.read());
        // without close_notify (the last 27 bytes), the end of the stream ends the data
        r = new Side(NULL, "TLSv1", false);
        // A fresh reading Side restarts its record state. The trimmed 27 bytes are a 5-byte
        // header, 2 alert bytes and a 20-byte MAC.
        p = openHandshake(wire, r);
        in = open(wire, p, wire.length - 27, r);
        assertArrayEquals(DATA, in.readAllBytes());
        assertEquals(-1, in.read());
    }

    @Test
    void errorPaths() throws Exception {
        for (String[] c : CASES) {
            Side r = new Side(c[0], c[1], false);
            byte[] wire = write(new Side(c[0], c[1], true), DATA);
            int p = openHandshake(wire, r);
            // Offset 12 is 7 bytes into the first application record's body. Every suite must
            // reject the record with an IOException.
            wire[p + 12] ^= 1;
            RecordInputStream in = open(wire, p, wire.length, r);
            assertThrows(IOException.class, in::readAllBytes, c[0] + c[1]);
        }
        Side w = new Side(CBC, "TLSv1", true);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        SslContext ctx = new SslContext(new Transport(wire));
        RecordOutput app = record(23, ctx, w);
        app.write(1);
        // A one-byte application record written with CBC under TLSv1 must throw.
        assertThrows(RuntimeException.class, () -> app.writeRecord(w.mac, w.enc));
        RecordBuffer rb = new RecordBuffer(DATA);
        // With the empty MAC and a CBC encoder, writeData consumes nothing and writes nothing, as
        // the three checks below show.
        app.writeData(rb, HmacCipher.instance, w.enc);
        assertEquals(DATA.length, rb.remaining());
        assertEquals(0, rb.buffer.position());
        assertEquals(0, wire.size());
    }
}
