/*
 * Holds an ordered list of cipher suites and converts between names, suite objects and the
 * handshake form of two bytes per suite id. Lists come from a name array, one suite, a received
 * handshake vector, or the two shared lists that getDefault and getStrong build from every known
 * suite and cache until reset. Each instance lazily caches its name array and its ECDH flag, and
 * reorderForPreference can move chosen suites to the front.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;

import javax.net.ssl.SSLException;

final class CipherSuiteList {
	private ArrayList<CipherSuite> suites;
	/**
	 * Null until hasEcdhSuite first runs, then holds its answer so later calls skip the scan.
	 */
	private volatile Boolean hasEcdhSuite;
	/**
	 * Cached by getSuiteNames; reorderForPreference clears it when the order changes.
	 */
	private String[] suiteNames;
	/**
	 * Built on first request and dropped by reset; every access is inside a synchronized static
	 * method.
	 */
	private static CipherSuiteList defaultList;
	private static CipherSuiteList strongList;
	private static final String[] strings;
	private static AlgorithmConstraints algorithmConstraints;

	CipherSuiteList(ArrayList<CipherSuite> suites) {
		this.suites = suites;
	}

	CipherSuiteList(CipherSuite cipherSuite) {
		if (CipherSuite.isAvailable(cipherSuite)) {
			this.suites = new ArrayList<CipherSuite>(1);
			this.suites.add(cipherSuite);
			return;
		}
		throw new IllegalArgumentException(strings[1] + cipherSuite.toString() + strings[0]);
	}

	CipherSuiteList(String[] stringArray) {
		if (stringArray == null)
			throw new IllegalArgumentException(strings[5]);
		this.suites = new ArrayList<CipherSuite>(stringArray.length);
		boolean resetDone = false;
		for (int i = 0; i < stringArray.length; ++i) {
			String string = stringArray[i];
			CipherSuite cipherSuite = CipherSuite.forName(string);
			// On the first unsupported name the shared lists and availability are reset once, then
			// the suite is asked again; later unsupported names are checked without another reset.
			if (!cipherSuite.isSupported()) {
				if (!resetDone) {
					reset();
					resetDone = true;
				}
				if (!cipherSuite.isSupported()) {
					String hint = "";
					if (JsseOptions.isRestrictedMode() || JsseOptions.isStrict())
						hint = strings[3];
					throw new IllegalArgumentException(strings[4] + string + strings[2] + hint);
				}
			}
			this.suites.add(cipherSuite);
		}
	}

	CipherSuiteList(HandshakeInput handshakeInput) throws IOException {
		byte[] encoded = handshakeInput.readVector16();
		// Each id takes two bytes, so an odd length is malformed; 6 bytes give three suites from
		// pairs (0,1), (2,3), (4,5).
		if ((encoded.length & 1) != 0)
			throw new SSLException(strings[10]);
		this.suites = new ArrayList<CipherSuite>(encoded.length >> 1);
		for (int i = 0; i < encoded.length; i += 2) {
			CipherSuite cipherSuite = CipherSuite.forId(encoded[i], encoded[i + 1]);
			this.suites.add(cipherSuite);
		}
	}

	boolean contains(CipherSuite cipherSuite) {
		return this.suites.contains(cipherSuite);
	}

	boolean hasEcdhSuite() {
		// Scans only on the first call; any suite with one of the five listed key exchange kinds
		// gives true, and an empty list gives false.
		if (this.hasEcdhSuite == null) {

			for (CipherSuite cipherSuite : this.suites) {
				switch (cipherSuite.keyExchange) {
				case K_ECDH_ECDSA:
				case K_ECDH_RSA:
				case K_ECDHE_ECDSA:
				case K_ECDHE_RSA:
				case K_ECDH_ANON: {

					this.hasEcdhSuite = true;
					return true;
				}
				}
			}
			this.hasEcdhSuite = false;
		}
		return this.hasEcdhSuite;
	}

	Iterator<CipherSuite> iterator() {
		return this.suites.iterator();
	}

	Collection<CipherSuite> getSuites() {
		return this.suites;
	}

	int size() {
		return this.suites.size();
	}

	synchronized String[] getSuiteNames() {
		if (this.suiteNames == null) {
			this.suiteNames = new String[this.suites.size()];
			int index = 0;
			for (CipherSuite cipherSuite : this.suites) {
				this.suiteNames[index++] = cipherSuite.name;
			}
		}
		// A clone is returned so callers cannot alter the cached array.
		return this.suiteNames.clone();
	}

	@Override
	public String toString() {
		return this.suites.toString();
	}

	/**
	 * Inverse of the handshake constructor: each id is written high byte first, so id 0x1301
	 * becomes 0x13, 0x01.
	 */
	void writeTo(HandshakeOutput handshakeOutput) throws IOException {
		byte[] encoded = new byte[this.suites.size() * 2];
		int offset = 0;
		for (CipherSuite cipherSuite : this.suites) {
			encoded[offset] = (byte) (cipherSuite.id >> 8);
			encoded[offset + 1] = (byte) cipherSuite.id;
			offset += 2;
		}
		handshakeOutput.writeVector16(encoded);
	}

	/**
	 * Makes the next getDefault or getStrong call rebuild its list after availability is reset.
	 */
	static synchronized void reset() {
		defaultList = null;
		strongList = null;
		CipherSuite.resetAvailability();
	}

	/**
	 * A suite is kept only if it is allowed, has priority of at least minPriority, is supported
	 * and available, and algorithmConstraints permits it for key agreement; survivors are sorted
	 * by CipherSuite's natural order.
	 */
	private static CipherSuiteList buildSuites(int minPriority) {
		ArrayList<CipherSuite> list = new ArrayList<CipherSuite>();
		for (CipherSuite cipherSuite : CipherSuite.allSuites()) {
			if (!cipherSuite.allowed) continue;

			if (cipherSuite.priority < minPriority) continue;

			if (!cipherSuite.isSupported()) continue;

			if (CipherSuite.isAvailable(cipherSuite) && algorithmConstraints.permits(EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), cipherSuite.name, null)) list.add(cipherSuite);
		}
		Collections.sort(list);
		return new CipherSuiteList(list);
	}

	static synchronized CipherSuiteList getDefault() {

		if (defaultList == null)
			defaultList = CipherSuiteList.buildSuites(1);


		return defaultList;
	}

	/**
	 * Same filters as getDefault but with priority 300 or more instead of 1, so from the same
	 * suites it keeps a subset.
	 */
	static synchronized CipherSuiteList getStrong() {
		if (strongList == null)
			strongList = CipherSuiteList.buildSuites(300);

		return strongList;
	}

	/**
	 * Preference 1 puts the suite matching strings[6], then the one matching strings[8], first;
	 * preference 2 puts only the strings[8] match first; the rest follow once each in their old
	 * order. For [X, A, Y, B] with A matching strings[6] and B strings[8], preference 1 gives [A,
	 * B, X, Y]. Preference 0 changes nothing.
	 */
	void reorderForPreference() {
		ArrayList<CipherSuite> copy = new ArrayList<CipherSuite>(this.suites);
		ArrayList<CipherSuite> override = new ArrayList<CipherSuite>();
		if (JsseOptions.suitePreference != 0) {
			int unusedFirstIndex = -1;
			int sharedIndex = -1;
			int unusedSecondIndex = -1;
			int leadingIndex = -1;
			for (int i = 0; i < copy.size(); ++i) {
				CipherSuite cipherSuite = copy.get(i);
				// Names are compared with each suite's toString, ignoring case.
				if (cipherSuite.toString().equalsIgnoreCase(strings[8])) {
					sharedIndex = i;
					continue;
				}
				if (cipherSuite.toString().equalsIgnoreCase(strings[9])) {
					unusedFirstIndex = i;
					continue;
				}
				if (cipherSuite.toString().equalsIgnoreCase(strings[6])) {
					leadingIndex = i;
					continue;
				}
				if (!cipherSuite.toString().equalsIgnoreCase(strings[7]))
					continue;
				unusedSecondIndex = i;
			}
			int position = 0;
			if (JsseOptions.suitePreference == 1) {
				if (leadingIndex != -1) {
					CipherSuite cipherSuite = copy.get(leadingIndex);
					override.add(position++, cipherSuite);
				}
				if (sharedIndex != -1) {
					CipherSuite cipherSuite = copy.get(sharedIndex);
					override.add(position++, cipherSuite);
				}
			} else if (JsseOptions.suitePreference == 2) {
				if (sharedIndex != -1) {
					CipherSuite cipherSuite = copy.get(sharedIndex);
					override.add(position++, cipherSuite);
				}
			}
			for (CipherSuite cipherSuite : copy)
				if (!override.contains(cipherSuite))
					override.add(cipherSuite);
			// Replacing the list leaves earlier getSuites results in the old order; clearing
			// suiteNames makes names follow the new one.
			this.suites = override;
			this.suiteNames = null;
		}
	}

	static {
		// The string table is kept XOR-encoded with a five-value key.
		strings = new String[] {
				decode("IG`\177<\006Z3>$\010G\177>0\005K"),
				decode("*Gc77\033\016`*;\035K3"),
				decode("IG`\177<\006Z3,'\031^|-&\014J"),
				decode("IG}\177 \014]g-;\012Zv;r\006\\3,&\033Gp+r\004Aw:"),
				decode("*Gc77\033\016`*;\035K3"),
				decode("*Gc77\033\016`*;\035K313\004K`\1773\033\\r&r\000]31'\005B"),
				decode("=b@\000\027*j[\032\015,mW\014\0236yZ\013\0326oV\014\015X\034+\000\025*cL\014\032(\034&i"),
				decode("=b@\000\027*j[\032\015,mW\014\0236yZ\013\0326oV\014\015[\033%\000\021+mL\014\032(\035+k"),
				decode("=b@\000\027*j[\032\015,mW\014\0236yZ\013\0326oV\014\015[\033%\000\025*cL\014\032(\035+k"),
				decode("=b@\000\027*j[\032\015,mW\014\0236yZ\013\0326oV\014\015X\034+\000\021+mL\014\032(\034&i"),
				decode("*Gc77\033\016`*;\035K33;\032Z373\032\016r1r\006Jw\177>\014@t+:")
		};
		algorithmConstraints = new DefaultAlgorithmConstraints(null);
	}

	private static String decode(String encoded) {
		char[] cArray = encoded.toCharArray();
		for (int index = 0; index < cArray.length; ++index) {
			cArray[index] = (char)(cArray[index] ^ (index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 82 : 95) : 19) : 46) : 105));
		}
		return new String(cArray).intern();
	}
}
