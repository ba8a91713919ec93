/*
 * Computes record MACs with a JCA Mac chosen from the suite's MAC kind and the protocol version.
 * The shared instance uses the M_NULL kind with no Mac or key; the keyed constructor selects an
 * algorithm name, obtains the Mac from CryptoFactory and initializes it with the key once. Each
 * computeMac call optionally feeds a header from buildHeader, then the data, then doFinal, which
 * also resets the Mac for the next record; release calls rm on a P11Key.
 */
package com.ibm.jsse2;

import com.ibm.pkcs11.P11Key;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

final class HmacCipher extends CipherBase {
	static final HmacCipher instance;

	/**
	 * May be null; every use checks it first.
	 */
	private static final Debug debug;
	private static final byte[] EMPTY_BYTES;
	private final CipherSuite.CipherSuiteKind kind;
	private final Mac mac;
	private final SecretKey key;
	private static final String[] strings;

	static {
		// The string table is kept XOR-encoded with a five-value key.
		strings = new String[] {
				decode("0V\037zn0zM!\011"),
				decode("+H\022T\\\033h6X\014"),
				decode("1U\027mT\031W\027cT\026\\^T|;\033"),
				decode("0V\037zn0zL,\013"),
				decode("-U\025wR\017U^T|;\033\037uZ\027I\027mU\025\001^"),
				decode("0V\037zp<\016"),
				decode("T\033\016kR\016R\032|OB\033"),
				decode("+H\022T\\\033v:,"),
				decode("0V\037zn0zO"),
				decode("\020Z\020}N\020Z\025|"),
				decode("*^\023vK\021U\0319I\020^^T|;\033\025|DX]\014vPXO\026|\035\014T\025|S"),
				decode("\016^\014{R\013^")
		};
		instance = new HmacCipher();
		debug = Debug.getInstance(decode("\013H\022"));
		EMPTY_BYTES = new byte[0];
	}

	private static String decode(String encoded) {
		char[] cArray = encoded.toCharArray();
		for (int index = 0; index < cArray.length; ++index) {
			cArray[index] = (char)(cArray[index] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 61 : 25) : 126) : 59) : 120));
		}
		return new String(cArray).intern();
	}

	private HmacCipher() {
		this.kind = CipherSuite.M_NULL;
		this.mac = null;
		this.key = null;
	}

	HmacCipher(CipherSuite.CipherSuiteKind cipherSuiteKind, ProtocolVersion protocolVersion, SecretKey secretKey) throws NoSuchAlgorithmException, InvalidKeyException {
		super(protocolVersion);
		this.kind = cipherSuiteKind;
		this.key = secretKey;
		// Only the MD5 and SHA kinds use a different algorithm name for versions below TLS10;
		// SHA256 and SHA384 use one name each.
		boolean newerVersion = protocolVersion.value >= ProtocolVersion.TLS10.value;

		String algorithm;
		if (cipherSuiteKind == CipherSuite.M_MD5) algorithm = newerVersion ? strings[5] : strings[7];
		else if (cipherSuiteKind == CipherSuite.M_SHA) algorithm = newerVersion ? strings[8] : strings[1];
		else if (cipherSuiteKind == CipherSuite.M_SHA256) algorithm = strings[3];
		else if (cipherSuiteKind == CipherSuite.M_SHA384) algorithm = strings[0];
		else throw new RuntimeException(strings[4] + cipherSuiteKind);

		this.mac = CryptoFactory.getMac(algorithm);
		// Initialized once here; each doFinal resets it, so the key carries over to every record.
		this.mac.init(secretKey);
		if (debug != null && Debug.isOn(strings[9])) {
			System.out.println(strings[2] + algorithm + strings[6] + this.mac.getProvider());
		}
	}

	@Override
	int getKeyLength() {
		return this.kind.keyLength;
	}

	@Override
	int getNonceLength() {
		return this.kind.nonceLength;
	}

	@Override
	int getBlockLength() {
		return this.kind.blockLength;
	}

	@Override
	void release() {
		// Only a P11Key is removed; any other key or null does nothing, and any Exception raised
		// while removing is swallowed so release never throws it.
		try {
			if (this.key == null) {
				return;
			}
			if (!(this.key instanceof P11Key)) {
				return;
			}
			if (debug != null && Debug.isOn(strings[11])) {
				System.out.println(strings[10]);
			}
			((P11Key) this.key).rm();
		} catch (Exception exception) {
			// failures while releasing the key are ignored
		}
	}

	@Override
	final byte[] computeMac(byte contentType, ByteBuffer buffer, boolean omitLength) {
		// A kind with zero key length means no MAC, so the shared empty array is returned without
		// touching mac.
		if (kind.keyLength == 0) {
			return EMPTY_BYTES;
		}
		if (!omitLength) {
			// The header length is read from remaining() before update, because updating with the
			// buffer consumes its bytes and would leave zero.
			mac.update(buildHeader(contentType, buffer.remaining()));
		}

		mac.update(buffer);

		return mac.doFinal();
	}

	@Override
	final byte[] computeMac(byte contentType, byte[] messageBuffer, int offset, int length, boolean omitLength) {
		if (kind.keyLength == 0) {
			return EMPTY_BYTES;
		}
		if (!omitLength) {
			mac.update(buildHeader(contentType, length));
		}

		mac.update(messageBuffer, offset, length);

		return mac.doFinal();
	}
}
