// Stand-in for a secret key kept on a PKCS#11 token (a device): the key bytes are held here,
// and rm() removes the key (marks it removed and forgets the bytes).
package com.ibm.pkcs11;

import java.util.Arrays;

import javax.crypto.SecretKey;

public class P11Key implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final String algorithm;
    private byte[] key;

    public P11Key(String algorithm, byte[] key) {
        this.algorithm = algorithm;
        this.key = key.clone();
    }

    public void rm() {
        Arrays.fill(key, (byte) 0);
        key = null;
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return key == null ? null : key.clone();
    }
}
