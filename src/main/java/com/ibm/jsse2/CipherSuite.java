/*
 * Holds the fixed table of cipher suites the package knows, indexed by name (in table order) and
 * by two-byte id, built once by the static block through add. Names or ids missing from the table
 * yield a new placeholder that is not allowed and never reports as available. Availability is
 * probed against the installed JCA providers lazily and cached per suite until resetAvailability
 * clears the cache. Ordering comes from priority, highest first.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * A TLS cipher suite: its id and name, key exchange, bulk cipher, MAC and PRF.
 */
final class CipherSuite implements Comparable<CipherSuite> {

    /** Key exchange algorithms. */
    enum Kind {
        K_NULL, K_RSA, K_DHE_RSA, K_ECDH_ECDSA, K_ECDH_RSA, K_ECDHE_ECDSA, K_ECDHE_RSA, K_ECDH_ANON
    }

    /** The suite's PRF: the hash, its length and its block size. */
    enum BulkCipher {
        /**
         * P_NONE is used only by TLS_NULL_WITH_NULL_NULL and by placeholders.
         */
        P_NONE("NONE", 0, 0), P_SHA256("SHA-256", 32, 64), P_SHA384("SHA-384", 48, 128);

        private final String prfHash;
        private final int hashLength;
        private final int blockSize;

        BulkCipher(String prfHash, int hashLength, int blockSize) {
            this.prfHash = prfHash;
            this.hashLength = hashLength;
            this.blockSize = blockSize;
        }

        String getPrfHash() {
            return prfHash;
        }

        /**
         * Returns the hash output length, e.g. 48 for P_SHA384.
         */
        int getKeyLength() {
            return hashLength;
        }

        /**
         * Returns the hash block size, e.g. 64 for P_SHA256.
         */
        int getIvLength() {
            return blockSize;
        }
    }

    /** A record MAC: MAC and key length, SSLv3 pad length and hash block length. */
    static final class CipherSuiteKind {
        final String name;
        final int keyLength;
        final int nonceLength;
        final int blockLength;

        private CipherSuiteKind(String name, int keyLength, int nonceLength, int blockLength) {
            this.name = name;
            this.keyLength = keyLength;
            this.nonceLength = nonceLength;
            this.blockLength = blockLength;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * name doubles as the JCA Mac algorithm that isAvailable probes; M_NULL is compared by
     * identity there and stands for no MAC.
     */
    static final CipherSuiteKind M_NULL = new CipherSuiteKind("NULL", 0, 0, 0);
    static final CipherSuiteKind M_MD5 = new CipherSuiteKind("HmacMD5", 16, 48, 64);
    static final CipherSuiteKind M_SHA = new CipherSuiteKind("HmacSHA1", 20, 40, 64);
    static final CipherSuiteKind M_SHA256 = new CipherSuiteKind("HmacSHA256", 32, 0, 64);
    static final CipherSuiteKind M_SHA384 = new CipherSuiteKind("HmacSHA384", 48, 0, 128);

    /**
     * LinkedHashMap keeps the static block's insertion order, which allSuites returns.
     */
    private static final Map<String, CipherSuite> BY_NAME = new LinkedHashMap<>();
    private static final Map<Integer, CipherSuite> BY_ID = new HashMap<>();
    /**
     * Cache for isAvailable, keyed by suite instance and guarded by the class lock.
     */
    private static final Map<CipherSuite, Boolean> AVAILABLE = new HashMap<>();

    final int id;
    final String name;
    final Kind keyExchange;
    /**
     * Larger sorts first under compareTo; 0 for the null-cipher suites and placeholders.
     */
    final int priority;
    /**
     * True for every table suite, false only for placeholders.
     */
    final boolean allowed;
    final BulkCipher bulkCipher;
    final CipherSuiteKind macAlg;
    /** The JCA transformation of the bulk cipher, null for none. */
    final String transformation;
    /** Whether the bulk cipher is an AEAD (GCM) cipher. */
    final boolean aead;

    private CipherSuite(String name, int id, int priority, Kind keyExchange, String transformation,
            CipherSuiteKind macAlg, BulkCipher bulkCipher, boolean allowed) {
        this.name = name;
        this.id = id;
        this.priority = priority;
        this.keyExchange = keyExchange;
        this.transformation = transformation;
        // Derived from the transformation text, so here only the GCM suites are AEAD.
        this.aead = transformation != null && transformation.contains("GCM");
        this.macAlg = macAlg;
        this.bulkCipher = bulkCipher;
        this.allowed = allowed;
    }

    private static void add(String name, int id, int priority, Kind kind, String transformation,
            CipherSuiteKind mac, BulkCipher prf) {
        // A later add with the same name or id would replace the earlier entry in that map.
        CipherSuite cs = new CipherSuite(name, id, priority, kind, transformation, mac, prf, true);
        BY_NAME.put(name, cs);
        BY_ID.put(id, cs);
    }

    static {
        // Added in falling priority: GCM (473-480), CBC with SHA-2 MACs (373-380), CBC with SHA-1
        // (273-280), then the null-cipher suites at 0. GCM suites take M_NULL because the AEAD
        // cipher supplies integrity.
        String gcm = "AES/GCM/NoPadding";
        String cbc = "AES/CBC/NoPadding";
        BulkCipher p256 = BulkCipher.P_SHA256;
        BulkCipher p384 = BulkCipher.P_SHA384;
        add("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 0xC02C, 480, Kind.K_ECDHE_ECDSA, gcm, M_NULL, p384);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 0xC02B, 479, Kind.K_ECDHE_ECDSA, gcm, M_NULL, p256);
        add("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 0xC030, 478, Kind.K_ECDHE_RSA, gcm, M_NULL, p384);
        add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 0xC02F, 477, Kind.K_ECDHE_RSA, gcm, M_NULL, p256);
        add("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", 0x009F, 476, Kind.K_DHE_RSA, gcm, M_NULL, p384);
        add("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 0x009E, 475, Kind.K_DHE_RSA, gcm, M_NULL, p256);
        add("TLS_RSA_WITH_AES_256_GCM_SHA384", 0x009D, 474, Kind.K_RSA, gcm, M_NULL, p384);
        add("TLS_RSA_WITH_AES_128_GCM_SHA256", 0x009C, 473, Kind.K_RSA, gcm, M_NULL, p256);
        add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 0xC024, 380, Kind.K_ECDHE_ECDSA, cbc, M_SHA384, p384);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 0xC023, 379, Kind.K_ECDHE_ECDSA, cbc, M_SHA256, p256);
        add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 0xC028, 378, Kind.K_ECDHE_RSA, cbc, M_SHA384, p384);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 0xC027, 377, Kind.K_ECDHE_RSA, cbc, M_SHA256, p256);
        add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 0x006B, 376, Kind.K_DHE_RSA, cbc, M_SHA256, p256);
        add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 0x0067, 375, Kind.K_DHE_RSA, cbc, M_SHA256, p256);
        add("TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003D, 374, Kind.K_RSA, cbc, M_SHA256, p256);
        add("TLS_RSA_WITH_AES_128_CBC_SHA256", 0x003C, 373, Kind.K_RSA, cbc, M_SHA256, p256);
        add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 0xC00A, 280, Kind.K_ECDHE_ECDSA, cbc, M_SHA, p256);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 0xC009, 279, Kind.K_ECDHE_ECDSA, cbc, M_SHA, p256);
        add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 0xC014, 278, Kind.K_ECDHE_RSA, cbc, M_SHA, p256);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 0xC013, 277, Kind.K_ECDHE_RSA, cbc, M_SHA, p256);
        add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 0x0039, 276, Kind.K_DHE_RSA, cbc, M_SHA, p256);
        add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 0x0033, 275, Kind.K_DHE_RSA, cbc, M_SHA, p256);
        add("TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035, 274, Kind.K_RSA, cbc, M_SHA, p256);
        add("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002F, 273, Kind.K_RSA, cbc, M_SHA, p256);
        // No bulk cipher: transformation is null, so isAvailable probes only the MAC.
        add("SSL_RSA_WITH_NULL_SHA256", 0x003B, 0, Kind.K_RSA, null, M_SHA256, p256);
        add("SSL_RSA_WITH_NULL_SHA", 0x0002, 0, Kind.K_RSA, null, M_SHA, p256);
        add("SSL_RSA_WITH_NULL_MD5", 0x0001, 0, Kind.K_RSA, null, M_MD5, p256);
        add("TLS_NULL_WITH_NULL_NULL", 0x0000, 0, Kind.K_NULL, null, M_NULL, BulkCipher.P_NONE);
    }

    static CipherSuite forName(String name) {
        CipherSuite cs = BY_NAME.get(name);
        // An unknown name gives a fresh placeholder with id -1, never null, so callers check
        // allowed or isSupported instead.
        return cs != null ? cs : placeholder(name, -1);
    }

    static CipherSuite forId(int high, int low) {
        // Big-endian join of the two bytes, masked so negative bytes stay in 0-255: high 0xC0 and
        // low 0x2B give 0xC02B.
        int id = (high & 0xFF) << 8 | low & 0xFF;
        CipherSuite cs = BY_ID.get(id);
        // An unknown pair such as 0xAB, 0xCD becomes a placeholder named "Unknown 0xAB:0xCD" that
        // keeps the wire id.
        return cs != null ? cs : placeholder(String.format("Unknown 0x%02X:0x%02X", high & 0xFF, low & 0xFF), id);
    }

    /** A suite the table lacks, which is not supported. */
    private static CipherSuite placeholder(String name, int id) {
        return new CipherSuite(name, id, 0, Kind.K_NULL, null, M_NULL, BulkCipher.P_NONE, false);
    }

    static Collection<CipherSuite> allSuites() {
        // A copy, so callers may change it without touching the table.
        return new ArrayList<>(BY_NAME.values());
    }

    /** A table suite whose cipher and MAC can be had here. */
    boolean isSupported() {
        return isAvailable(this);
    }

    /** Asks the JCA, once until reset, whether a table suite's cipher and MAC can be had. */
    static synchronized boolean isAvailable(CipherSuite cs) {
        // Identity check against the table entry: placeholders, and any instance not the one
        // stored under its name, are never available.
        if (BY_NAME.get(cs.name) != cs) {
            return false;
        }
        Boolean available = AVAILABLE.get(cs);
        // Probed once per suite; later calls read the cache.
        if (available == null) {
            try {
                if (cs.transformation != null) {
                    // Only whether the lookup succeeds matters; the engine is discarded
                    // uninitialised.
                    Cipher.getInstance(cs.transformation);
                }
                if (cs.macAlg != M_NULL) {
                    Mac.getInstance(cs.macAlg.name);
                }
                available = Boolean.TRUE;
            } catch (Exception e) {
                available = Boolean.FALSE;
            }
            AVAILABLE.put(cs, available);
        }
        return available;
    }

    /** Forgets what isAvailable learned, so that providers installed since are seen. */
    static synchronized void resetAvailability() {
        AVAILABLE.clear();
    }

    @Override
    public int compareTo(CipherSuite other) {
        // Arguments swapped so higher priority sorts first: 480 before 479. Equal priorities, such
        // as the four suites at 0, compare as equal.
        return Integer.compare(other.priority, priority);
    }

    @Override
    public String toString() {
        return name;
    }
}
