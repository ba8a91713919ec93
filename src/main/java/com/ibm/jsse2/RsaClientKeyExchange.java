/*
 * Builds and parses the handshake message that carries a premaster secret encrypted with the
 * peer's public key. The sending constructor generates a secret tagged with the client's version
 * and wraps it with the public key, retrying with fallback generator and cipher providers on
 * failure. The receiving constructor reads and decrypts the bytes with the private key, then hands
 * them to selectPreMasterKey, which checks their length and leading version bytes and puts random
 * bytes in place of the secret when a check fails. generatePreMasterKey turns the chosen 48 bytes
 * into a SecretKey, and getLength and writeBody encode encryptedPreMaster according to
 * protocolVersion.
 */
package com.ibm.jsse2;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;

final class RsaClientKeyExchange extends HandshakeMessage {

    /**
     * Decides the wire encoding in getLength and writeBody; the sending constructor sets it to the
     * negotiated version, while on receipt selectPreMasterKey sets it to the client version or, in
     * the accepted older-version case, the negotiated one.
     */
    private ProtocolVersion protocolVersion;

    /**
     * Stays null until a key generator succeeds, which the sending constructor's catch block tests
     * to decide whether a key must still be generated.
     */
    SecretKey preMasterKey;

    /**
     * Ciphertext only; writeBody adds the two-byte length prefix from TLS 1.0 on.
     */
    private byte[] encryptedPreMaster;

    /**
     * Entries are looked up by fixed index throughout the class, so their order must not change.
     */
    private static final String[] strings = {
            unmask("e3?t}e3:u"), unmask("e3?t}e3:u"), unmask("D<'qbd6qu`n (`zh6q`|h?0czh qckn 4d.~;+u"),
            unmask("] 8foy7q{ktr8c.c=%0ocr\003CO-94i"), unmask("N=$|j-<>d.i72bw}&qdfhr!bk`3\"dk\177r\"um\1777%"), unmask("H<2bw}&4t.} 4}o~&4b.~72bkyr8c.y=>0}e=#d"),
            unmask("_\001\020?KN\020~@EN\001`@oi68~i"), unmask("_\001\020"), unmask("_\001\0200~\1777<q}y7#0}h1#uz-18`fh q`|b$8tk\177hq"),
            unmask("N=$|j-<>d.i72bw}&qdfhr!bk`3\"dk\177r\"um\1777%"), unmask("e3?t}e3:u"), unmask("e3?t}e3:u"),
            unmask("]35tgc5qsfh1:0hl;=uj6r$cgc5qq.\1773?ta`r!bk`3\"dk\177r\"um\1777%"), unmask("-6>u}-<>d.`3%sf-&9u.} 4}o~&4b.~72bkyu\"0"), unmask("] 4}o~&4b.~72bkyr9q}-&9u.z >~i->4~iy:k0"),
            unmask("N>8u`yr'u|~;>~."), unmask("e3?t}e3:u"), unmask("e3?t}e3:u"),
            unmask("^'?Db~ccB}l\002#ucl!%u|^72bky"), unmask("] 4}o~&4b.~72bkyr6u`h 0da\177r?\177z-3'qga33|k"), unmask("J7?u|l&8~i-&9u.} 4}o~&4b.~72bky"),
            unmask("Y:40hl>=ron9q`|b$8tk\177r7qga750zb="), unmask("_7%bwd<60yd&90ze7qvoa>3qmfr!ba{;5u|"), unmask("e3?t}e3:u"),
            unmask("e3?t}e3:u"), unmask("^'?Db~\000\"q^\1777<q}y7#Ckn 4d"), unmask("e3?t}e3:u"),
            unmask("N=$|j-<>d.j7?u|l&40ze7q`|h?0czh qckn 4d"), unmask("] 4}o~&4b.~72bkyr6u`h 0da\177r?\177z-3'qga33|k"), unmask("'x{0Ma;4~zF7(Uvn:0~ih~qB]Lr\001bk@3\"dk\177\0014s|h&}0"),
            unmask("J7?u|l&8~i-&9u.} 4}o~&4b.~72bkyr&yzer%xk-40|bo32{.} >fgi7#"), unmask("K3=|ll1:0md\"9u|-\"#\177xd64b4-"), unmask("]'3|gnr:uw-;\"0`b&qq`-\000\002Q.f7("),
            unmask("N=$|j-<>d.h<2bw}&qdfhr!bk`3\"dk\177r\"um\1777%"), unmask("_\001\020?KN\020~@EN\001`@oi68~i"), unmask("^'?Db~ccB}l\002#ucl!%u|^72bky"),
            unmask("^'?Db~\000\"q^\1777<q}y7#Ckn 4d"), unmask("_\001\020"), unmask("e3?t}e3:u"),
            unmask("e3?t}e3:u"), unmask("e3?t}e3:u"), unmask("H<2bw}&8~i-&9u.} 4}o~&4b.~72bkyr&yzer%xk-40|bo32{.} >fgi7#"),
            unmask("_\001\020?KN\020~@EN\001`@oi68~i"), unmask("e3?t}e3:u"), unmask("_\001\0200~\1777<q}y7#0}h1#uz-18`fh q`|b$8tk\177hq")
    };

    // Undoes the XOR by position that keeps the strings masked
    private static String unmask(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The key cycles every five characters, so index 7 uses the same value as index 2; XOR
            // with the same key restores the input.
            switch (i % 5) {
                case 0:
                    mask = 13;
                    break;
                case 1:
                    mask = 82;
                    break;
                case 2:
                    mask = 81;
                    break;
                case 3:
                    mask = 16;
                    break;
                default:
                    mask = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning lets equal results, such as the repeated entries in strings, share one
        // instance.
        return new String(chars).intern();
    }

    RsaClientKeyExchange(ProtocolVersion protocolVersion, ProtocolVersion clientVersion,
                SecureRandom rand, PublicKey publicKey) throws IOException {
        // Exact, case-sensitive match, unlike the private-key check in the receiving constructor.
        if (!publicKey.getAlgorithm().equals(strings[37])) {
            throw new SSLKeyException(strings[32]);
        }
        this.protocolVersion = protocolVersion;
        byte major, minor;
        // The secret carries the version the client offered, not the negotiated one;
        // selectPreMasterKey compares its first two bytes against it.
        major = clientVersion.major;
        minor = clientVersion.minor;
        String algorithm;
        if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
            algorithm = strings[35];
        } else {
            algorithm = strings[36];
        }
        try {
            KeyGenerator kgen;
            // Exactly TLS 1.1 goes straight to the fallback generator; every other version tries
            // the primary one first.
            if (protocolVersion.value == ProtocolVersion.TLS11.value) {
                kgen = CryptoFactory.getFallbackKeyGenerator(algorithm);
            } else {
                kgen = CryptoFactory.getKeyGenerator(algorithm);
            }
            kgen.init(new TlsRsaPremasterSecretParameterSpec(major,
                    minor), rand);
            preMasterKey = kgen.generateKey();
            // encrypt pre_master_secret
            Cipher cipher = CryptoFactory.getCipher(
                    strings[34]);
            cipher.init(Cipher.WRAP_MODE, publicKey, rand);
            if ((debug != null) && Debug.isOn(strings[39])) {
                System.out.println(strings[44] + cipher.getProvider());
            }
            encryptedPreMaster = cipher.wrap(preMasterKey);
        } catch (RuntimeException | GeneralSecurityException ge) {
            try {
                // Regenerates only if the failure came before a key existed; if only wrapping
                // failed, the same secret is rewrapped.
                if (preMasterKey == null) {
                    if ((debug != null) && Debug.isOn(strings[40])) {
                        System.out.println(strings[30]);
                    }

                    KeyGenerator kgen = CryptoFactory.getFallbackKeyGenerator(algorithm);
                    kgen.init(new TlsRsaPremasterSecretParameterSpec(major,
                            minor), rand);
                    preMasterKey = kgen.generateKey();
                }
                if ((debug != null) && Debug.isOn(strings[38])) {
                    System.out.println(strings[41]);
                }
                // fall back to the alternative cipher
                Cipher cipher = CryptoFactory.getFallbackCipher(
                        strings[42]);
                cipher.init(Cipher.WRAP_MODE, publicKey, rand);
                if ((debug != null) && Debug.isOn(strings[43])) {
                    System.out.println(strings[31] + cipher.getProvider());
                }
                encryptedPreMaster = cipher.wrap(preMasterKey);
            } catch (Exception e) {
                // The thrown exception keeps the first failure ge as its cause; the retry's own
                // exception is not attached.
                throw (SSLKeyException) new SSLKeyException(strings[33]).initCause(ge);
            }
        }
    }

    RsaClientKeyExchange(ProtocolVersion protocolVersion, ProtocolVersion clientVersion,
            SecureRandom rand, HandshakeInput input,
            int messageSize,
            PrivateKey privateKey) throws IOException {
        if (!privateKey.getAlgorithm().equalsIgnoreCase(strings[7])) {
            throw new SSLKeyException(strings[3]);
        }

        BadPaddingException ex = null;

        // From TLS 1.0 the ciphertext has a two-byte length prefix; before that the whole body is
        // ciphertext, so exactly messageSize bytes must arrive.
        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
            encryptedPreMaster = input.readVector16();
        } else {
            encryptedPreMaster = new byte[messageSize];
            if (input.read(encryptedPreMaster) != messageSize) {
                throw new SSLProtocolException(strings[5]);
            }
        }


        byte[] encoded = null;

        try {
            Cipher cipher = CryptoFactory.getCipher(
                    strings[6]);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            if ((debug != null) && Debug.isOn(strings[0])) {
                System.out.println(strings[8] + cipher.getProvider());
            }
            encoded = cipher.doFinal(encryptedPreMaster);
        } catch (BadPaddingException bpe) {
            // A padding failure is recorded, not thrown; selectPreMasterKey then uses random bytes
            // and the handshake continues past this point.
            ex = bpe;
        } catch (IllegalBlockSizeException ibse) {
            // A wrong ciphertext length is reported as a protocol error instead.
            throw new SSLProtocolException(strings[2]);
        } catch (Exception e) {
            if ((debug != null) && Debug.isOn(strings[1])) {
                System.out.println(strings[4]);
                e.printStackTrace(System.out);
            }
            // Any other failure is wrapped unchecked, with its stack trace printed first when
            // debugging is on.
            throw new RuntimeException(strings[9], e);
        }

        // Reached on both the success and padding-failure paths, so key building runs the same way
        // for either.
        preMasterKey = selectPreMasterKey(protocolVersion, clientVersion, rand,
                                        encoded, ex);
    }

    // 48 bytes: the version (2 bytes) and random bytes (46)
    private SecretKey selectPreMasterKey(ProtocolVersion protocolVersion, ProtocolVersion clientVersion,
            SecureRandom rand, byte[] encoded, Exception failover)
    {
        // Set first, so the encoding follows the client version unless the older-version case
        // below overrides it.
        this.protocolVersion = clientVersion;

        if (rand == null) rand = CryptoFactory.getSecureRandom();
        byte[] replacer = new byte[48];
        // The replacement is drawn before any check, whether or not it ends up used.
        rand.nextBytes(replacer);

        // Decryption failed: use the random value
        if ((failover != null) || (encoded == null)) {
            if ((debug != null) && Debug.isOn(strings[11])
                                    && (failover != null)) {
                System.out.println(strings[12]);
                failover.printStackTrace(System.out);
            }
            return generatePreMasterKey(clientVersion, replacer, rand);
        }

        // A usable secret is exactly 48 bytes; for example, 47 or 49 decrypted bytes lead to the
        // random secret.
        if (encoded.length != 48) {
            if ((debug != null) && Debug.isOn(strings[16])) {
                System.out.println(strings[14] + encoded.length);
            }
            return generatePreMasterKey(clientVersion, replacer, rand);
        }

        // Check the version against the first two decrypted bytes
        if ((encoded[0] != clientVersion.major) || (encoded[1] != clientVersion.minor)) {
            // TLS 1.0 and earlier also accept the negotiated version
            if ((clientVersion.value <= ProtocolVersion.TLS10.value)
                && (protocolVersion.major == encoded[0])
                && (protocolVersion.minor == encoded[1])) {
                // Example: the client offered TLS 1.0 and the bytes match an older negotiated
                // version; the decrypted secret is kept, and both the key and the later encoding
                // use the negotiated version.
                this.protocolVersion = protocolVersion;
            } else {
                // Version mismatch: use a random pre_master_secret
                if ((debug != null) && (Debug.isOn(strings[10]))) {
                    System.out.println(strings[15] + clientVersion
                        + strings[13] + ProtocolVersion.of(encoded[0], encoded[1]));
                }
                // On mismatch the random bytes replace the secret, but the key still carries the
                // client version set at the start.
                encoded = replacer;
            }
        }
        return generatePreMasterKey(this.protocolVersion, encoded, rand);
    }

    // Makes the premaster secret from the version and the given bytes
    static SecretKey generatePreMasterKey(ProtocolVersion clientVersion,
            byte[] encodedSecret, SecureRandom rand) {
        if ((debug != null) && Debug.isOn(strings[17])) {
            System.out.println(strings[20]);
        }
        String algorithm;
        // The parameter holds the negotiated version when selectPreMasterKey accepted an older
        // match; the algorithm and generator are picked by the same rules as in the sending
        // constructor.
        if (clientVersion.value >= ProtocolVersion.TLS12.value) {
            algorithm = strings[18];
        } else {
            algorithm = strings[25];
        }
        try {
            KeyGenerator kgen;
            if (clientVersion.value == ProtocolVersion.TLS11.value) {
                kgen = CryptoFactory.getFallbackKeyGenerator(algorithm);
            } else {
                kgen = CryptoFactory.getKeyGenerator(algorithm);
            }
            // Unlike the sending side, the spec also carries encodedSecret, the bytes the key is
            // built from.
            kgen.init(new TlsRsaPremasterSecretParameterSpec(
                    clientVersion.major, clientVersion.minor, encodedSecret), rand);
            return kgen.generateKey();
        } catch (InvalidAlgorithmParameterException iae) {
            try {
                if ((debug != null) && Debug.isOn(strings[24])) {
                    System.out.println(strings[22]);
                }
                // A rejected parameter set is retried once with the fallback generator.
                KeyGenerator kgen = CryptoFactory.getFallbackKeyGenerator(algorithm);
                kgen.init(new TlsRsaPremasterSecretParameterSpec(
                        clientVersion.major, clientVersion.minor, encodedSecret),
                        rand);
                return kgen.generateKey();
            } catch (Exception ibex) {
                if ((debug != null) && Debug.isOn(strings[23])) {
                    System.out.println(strings[21]);
                    iae.printStackTrace(System.out);
                }
                // When the retry also fails, the original InvalidAlgorithmParameterException
                // becomes the cause, not the retry's exception.
                throw new RuntimeException(strings[27], iae);
            }
        } catch (NoSuchAlgorithmException iae) {
            if ((debug != null) && Debug.isOn(strings[26])) {
                System.out.println(strings[28]);
                iae.printStackTrace(System.out);
            }
            // A missing algorithm is not retried.
            throw new RuntimeException(strings[19], iae);
        }
    }

    @Override
    int getType() {
        return CLIENT_KEY_EXCHANGE;
    }

    // Encoded length
    @Override
    int getLength() {
        // Example: a 256-byte ciphertext gives 258 from TLS 1.0 on and 256 below it.
        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
            return encryptedPreMaster.length + 2;
        } else {
            return encryptedPreMaster.length;
        }
    }

    // Writes the encrypted premaster secret
    @Override
    void writeBody(HandshakeOutput s) throws IOException {
        // Branches on the same condition as getLength, so the declared length matches the bytes
        // written.
        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
            s.writeVector16(encryptedPreMaster);
        } else {
            s.write(encryptedPreMaster);
        }
    }

    @Override
    void print(PrintStream s) throws IOException {
        // Prints a fixed label followed by the version held in protocolVersion.
        s.println(strings[29] + protocolVersion);
    }

}
