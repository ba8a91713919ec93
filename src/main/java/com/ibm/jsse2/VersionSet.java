/*
 * Builds the sets of SSL/TLS protocol versions that client and server connections may use. A
 * static initializer reads a system property listing protocols, keeps the names that parse as the
 * requested names, and records any bad entry as a deferred error. From the option mode it then
 * builds a default, a client and a server set, with the server set cut down to the requested
 * names. Each set is built by normalizeNames and toVersions, then sorted so its first and last
 * entries give the lowest and highest version. select, selectContains and getDefaultVersions hand
 * out or compare these shared sets.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import sun.security.action.GetPropertyAction;

final class VersionSet {

    /**
     * Message texts, debug option names and the property key used by this class, decoded once at
     * class load by toChars and decode. Code refers to them only by index, so the order of entries
     * must not change.
     */
    private static final String[] strings = {
            decode(toChars("\\\014+[\021G.\024T\0003\0134\002T}\003%NTwB.L\021`\0265KRgB*MUv")),
            decode(toChars("C\020(V^p\015+\002_r\017\"\002X`B)W]\177")),
            decode(toChars("\\\014+[\021G.\024T\000=PgKB3\007)CS\177\007#\002X}B3JX`B*MUv")),
            decode(toChars("3\0134\002_|\026gC\021`\0277R^a\026\"F\021c\020(V^p\015+")),
            decode(toChars("\\\014+[\021G.\024T\000?B\023nbeSi\023\021r\014#\002e_11\023\037!B&PT3\007)CS\177\007#\002X}B3JX`B*MUv")),
            decode(toChars("\\\014+[\021G.\024T\000=PgKB3\007)CS\177\007#\002Fz\026/\002E{\0074G\021u\016&EB")),
            decode(toChars("C\020(V^p\015+\002_r\017\"Q\021r\0205CH3\0134\002_f\016+")),
            decode(toChars("]\015)G\021|\004gVYvB7P^g\015$M]`B.Q\021v\014&@]v\006g@H3\001(O\037z\000*\014[`\021\"\020\037c\020(V^p\015+Q")),
            decode(toChars("{\003)FB{\003,G")),
            decode(toChars("@1\013T\003[\007+N^3\001&L_|\026g@T3\007)CS\177\007#\002SjB.VBv\016!")),
            decode(toChars("C\020(V^p\015+\002_r\017\"\002X`B)W]\177")),
            decode(toChars("@1\013}e_11\020")),
            decode(toChars("G.\024")),
            decode(toChars("3\0134\002_|\026gC\021`\0277R^a\026\"F\021c\020(V^p\015+\002_r\017\"")),
            decode(toChars("@1\013")),
            decode(toChars("@1\013}e_11\020")),
            decode(toChars("@1\013T\0023\0134\002Uz\021&@]v\006gC_wB)M\021|\026/GC3\0225ME|\001(N\021z\021gG_r\000+GU")),
            decode(toChars("@1\013}e_11\020")),
            decode(toChars("{\003)FB{\003,G")),
            decode(toChars("@1\013")),
            decode(toChars("@1\013T\0023\0134\002Uz\021&@]v\006g@H3\010#I\037g\0164\014Uz\021&@]v\006\006NV|\020.VY~\021}\002Cv\017(TTw")),
            decode(toChars("@1\013T\003[\007+N^")),
            decode(toChars("G.\024")),
            decode(toChars("F\0144WAc\0155VTwB7P^g\015$M]3")),
            decode(toChars("3\0134\002_|\026gC]\177\0150GU3\013)\002Bg\020.AE3\017(FT")),
            decode(toChars("3\013)\002R|\017iKS~L-QBvPiRC|\026(A^\177\021")),
            decode(toChars("p\015*\014Xq\017iHB`\007u\014Aa\0153MR|\0164")),
            decode(toChars("C\020(V^p\015+\002"))
    };

    /**
     * Debug channel for this class; every use below is guarded by a null check before output.
     */
    static final Debug debug = Debug.getInstance(decode(toChars("`\021+")));

    /**
     * Set only when the protocol property was missing or empty, so that isUsingFallback can report
     * that the built-in list was used.
     */
    private static boolean usingFallback = false;

    /**
     * Protocol names accepted from the property, or the fallback list. filterSupported keeps only
     * names found here, using an exact, case-sensitive match.
     */
    private static ArrayList<String> requestedNames = new ArrayList<String>();

    /**
     * Holds the last problem found while reading the property. It is not thrown there; the
     * VersionSet constructor throws it on any construction while it is set.
     */
    private static IllegalArgumentException pendingError = null;

    /**
     * The three shared sets, filled once by the static initializer; in the last option branch the
     * client set is the same object as the default set.
     */
    private static VersionSet defaultVersions;

    private static VersionSet clientVersions;

    private static VersionSet serverVersions;

    /**
     * Sorted by the constructor, which sorts the list in place; min and max depend on that order.
     */
    private final ArrayList<ProtocolVersion> versions;

    /**
     * The lowest and highest entries after sorting, or NONE for an empty set. baseVersion always
     * equals minVersion.
     */
    final ProtocolVersion minVersion;

    final ProtocolVersion maxVersion;

    final ProtocolVersion baseVersion;

    static {
        try {
            // Reads the protocol property inside a privileged block, so the read works even when
            // the calling code lacks property permission.
            String val = AccessController.doPrivileged(
                    new GetPropertyAction(strings[26]));
            if (debug != null) {
                if (Debug.isOn(decode(toChars("{\003)FB{\003,G")))) {
                    System.out.println(decode(toChars("p\015*\014Xq\017iHB`\007u\014Aa\0153MR|\0164\030\021")) + val);
                }
            }

            try {
                // A null and an empty value are treated alike. In strict mode the fallback holds
                // only TLS_V1, so that filterSupported later keeps only TLS_V1 for the server.
                if (val == null || val.length() == 0) {
                    // No protocols configured: fall back to the built-in list
                    usingFallback = true;
                    if (JsseOptions.isStrict()) {
                        requestedNames.add(ProtocolVersion.TLS_V1.name);
                    } else {
                        requestedNames.add(ProtocolVersion.SSL_V3.name);
                        requestedNames.add(ProtocolVersion.TLS_V1.name);
                        requestedNames.add(ProtocolVersion.TLS_V1_1.name);
                        requestedNames.add(ProtocolVersion.TLS_V1_2.name);
                    }
                } else {

                    // One pair of surrounding double quotes is stripped. For example, a property
                    // value of "A,B" including the quotes becomes A,B before the split.
                    if (val.charAt(0) == '"' && val.charAt(val.length() - 1) == '"') {
                        val = val.substring(1, val.length() - 1);
                    }

                    // Entries are split on commas and trimmed, so a value such as "x, y" gives x
                    // and y. Each entry is checked with ProtocolVersion.parse and kept only if
                    // parsing succeeds. A bad entry replaces any earlier pendingError, so only the
                    // last one is reported.
                    String[] protos = val.split(",");
                    for (int i = 0; i < protos.length; i++) {
                        protos[i] = protos[i].trim();
                        try {
                            ProtocolVersion.parse(protos[i]);
                            requestedNames.add(protos[i]);
                        } catch (IllegalArgumentException e) {
                            //store the exception, but don't throw
                            pendingError = new IllegalArgumentException(strings[23]
                                    + protos[i] + strings[25],
                                    e);
                        }

                    }
                    // In strict mode, SSL_V2 or SSL_V3 in the property is also recorded as an
                    // error, but only if every entry parsed. As before, the last such name wins.
                    if (pendingError == null && JsseOptions.isStrict()) {
                        for (String name : requestedNames) {
                            if (ProtocolVersion.SSL_V2.name.equals(name)
                                    || ProtocolVersion.SSL_V3.name.equals(name)) {
                                pendingError = new IllegalArgumentException(strings[27]
                                        + name + strings[24]);
                            }
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }

            // Strict mode wins over every other option and allows TLS_V1 only. These candidate
            // lists must pass the same option checks in toVersions, or construction throws.
            if (JsseOptions.isStrict()) {
                defaultVersions = new VersionSet(
                        new String[] { ProtocolVersion.TLS_V1.name });
                clientVersions = new VersionSet(
                        new String[] { ProtocolVersion.TLS_V1.name });
                serverVersions = new VersionSet(filterSupported(
                        new String[] { ProtocolVersion.TLS_V1.name }));
            } else {
                // A nonzero flag value or mode 1 both give TLS_V1_2 only. This matches toVersions,
                // which checks flags before mode.
                if (JsseOptions.getMode() == 1 || JsseOptions.getFlags() != 0) {
                    defaultVersions = new VersionSet(
                            new String[] { ProtocolVersion.TLS_V1_2.name });
                    clientVersions = new VersionSet(
                            new String[] { ProtocolVersion.TLS_V1_2.name });
                    serverVersions = new VersionSet(filterSupported(
                            new String[] { ProtocolVersion.TLS_V1_2.name }));
                } else if (JsseOptions.getMode() == 2) {
                    // Mode 2 allows TLS_V1 through TLS_V1_2 and leaves out SSL_V3.
                    defaultVersions = new VersionSet(
                            new String[] { ProtocolVersion.TLS_V1.name, ProtocolVersion.TLS_V1_1.name, ProtocolVersion.TLS_V1_2.name });
                    clientVersions = new VersionSet(
                            new String[] { ProtocolVersion.TLS_V1.name, ProtocolVersion.TLS_V1_1.name, ProtocolVersion.TLS_V1_2.name });
                    serverVersions = new VersionSet(filterSupported(
                            new String[] { ProtocolVersion.TLS_V1.name, ProtocolVersion.TLS_V1_1.name, ProtocolVersion.TLS_V1_2.name }));
                } else {
                    // The first VersionSet built here throws pendingError if one was recorded.
                    // Because a static initializer that ends with such an exception fails class
                    // initialization with ExceptionInInitializerError, a bad property value stops
                    // the class from loading.
                    defaultVersions = new VersionSet(
                            new String[] { ProtocolVersion.SSL_V3.name,
                                    ProtocolVersion.TLS_V1.name,
                                    ProtocolVersion.TLS_V1_1.name,
                                    ProtocolVersion.TLS_V1_2.name });
                    // Client and default share one instance here, so toStringArray on either one
                    // locks the same object.
                    clientVersions = defaultVersions;
                    // Only the server set is filtered by the requested names. If none of the four
                    // names was requested, filterSupported returns null, and parseVersions then
                    // throws while the class is loading.
                    serverVersions = new VersionSet(filterSupported(new String[] { ProtocolVersion.SSL_V3.name,
                            ProtocolVersion.TLS_V1.name, ProtocolVersion.TLS_V1_1.name, ProtocolVersion.TLS_V1_2.name }));
                }
            }

            // The three resulting sets are printed only when debugging is on and the option
            // checked here is enabled.
            if (debug != null) {
                if (Debug.isOn(decode(toChars("{\003)FB{\003,G")))) {
                    System.out.println(decode(toChars("W\007!CD\177\026gRC|\026(A^\177\021}\002")) + defaultVersions);
                    System.out.println(decode(toChars("P\016.G_gB7P^g\015$M]`Xg")) + clientVersions);
                    System.out.println(decode(toChars("@\0075TTaB7P^g\015$M]`Xg")) + serverVersions);
                }
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Expands requested names into standard protocol names in two passes. The first pass only
     * decides whether SSL_V3 through TLS_V1_2 are all added up front. The second pass maps each
     * name to standard names or throws for an unknown one. Duplicates are skipped with a contains
     * check, so insertion order is the order of first appearance.
     */
    private static ArrayList<String> normalizeNames(String[] names) {
        ArrayList<String> result = new ArrayList<String>();
        String name;
        // Becomes true when one specific name is present, or, while enableAllProtocols is set,
        // when any of three other names is present. Either way, all four standard names are added
        // before the second pass.
        boolean sslv3Seen = false;
        for (int i = 0; i < names.length; i++) {
            name = names[i];
            try {
                // A null entry is rejected before any comparison, so later equalsIgnoreCase calls
                // on entries never see null.
                if (name == null)
                    throw new IllegalArgumentException(strings[10]);
            } catch (IllegalArgumentException e) {
                throw e;
            }
            if (name.equalsIgnoreCase(strings[15])) {
                sslv3Seen = true;
            }

            try {
                if ((name.equalsIgnoreCase(strings[22])
                        || name.equalsIgnoreCase(strings[19])
                        || name.equalsIgnoreCase(strings[11]))
                        && IBMJSSEProvider2.enableAllProtocols) {
                    sslv3Seen = true;
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }
        }

        if (sslv3Seen) {
            try {
                if (!result.contains(ProtocolVersion.SSL_V3.name)) {
                    result.add(ProtocolVersion.SSL_V3.name);
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }

            try {
                if (!result.contains(ProtocolVersion.TLS_V1.name)) {
                    result.add(ProtocolVersion.TLS_V1.name);
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }

            try {
                if (!result.contains(ProtocolVersion.TLS_V1_1.name)) {
                    result.add(ProtocolVersion.TLS_V1_1.name);
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }

            try {
                if (!result.contains(ProtocolVersion.TLS_V1_2.name)) {
                    result.add(ProtocolVersion.TLS_V1_2.name);
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }
        }

        // Second pass. Names equal to one of the four standard names, ignoring case, are kept as
        // written. Other names are mapped to a fixed list of standard names, one name is accepted
        // and adds nothing, and any other name throws.
        for (int i = 0; i < names.length; i++) {
            name = names[i];

            try {
                if (!name.equalsIgnoreCase(ProtocolVersion.SSL_V3.name)
                        && !name.equalsIgnoreCase(ProtocolVersion.TLS_V1.name)
                        && !name.equalsIgnoreCase(ProtocolVersion.TLS_V1_1.name)
                        && !name.equalsIgnoreCase(ProtocolVersion.TLS_V1_2.name)) {
                    // Each alias adds a fixed range. The first gives TLS_V1, the second gives
                    // SSL_V3 and TLS_V1, and the third gives all four. For example, an input
                    // holding only the second alias yields SSL_V3 and TLS_V1.
                    if (name.equalsIgnoreCase(strings[12])) {
                        try {
                            if (!result.contains(ProtocolVersion.TLS_V1.name)) {
                                result.add(ProtocolVersion.TLS_V1.name);
                            }
                        } catch (IllegalArgumentException e) {
                            throw e;
                        }
                    } else if (name.equalsIgnoreCase(strings[14])) {
                        try {
                            if (!result.contains(ProtocolVersion.SSL_V3.name)) {
                                result.add(ProtocolVersion.SSL_V3.name);
                            }
                        } catch (IllegalArgumentException e) {
                            throw e;
                        }

                        try {
                            if (!result.contains(ProtocolVersion.TLS_V1.name)) {
                                result.add(ProtocolVersion.TLS_V1.name);
                            }
                        } catch (IllegalArgumentException e) {
                            throw e;
                        }
                    } else if (name.equalsIgnoreCase(strings[17])) {
                        try {
                            if (!result.contains(ProtocolVersion.SSL_V3.name)) {
                                result.add(ProtocolVersion.SSL_V3.name);
                            }
                        } catch (IllegalArgumentException e) {
                            throw e;
                        }

                        try {
                            if (!result.contains(ProtocolVersion.TLS_V1.name)) {
                                result.add(ProtocolVersion.TLS_V1.name);
                            }
                        } catch (IllegalArgumentException e) {
                            throw e;
                        }

                        try {
                            if (!result.contains(ProtocolVersion.TLS_V1_1.name)) {
                                result.add(ProtocolVersion.TLS_V1_1.name);
                            }
                        } catch (IllegalArgumentException e) {
                            throw e;
                        }

                        try {
                            if (!result.contains(ProtocolVersion.TLS_V1_2.name)) {
                                result.add(ProtocolVersion.TLS_V1_2.name);
                            }
                        } catch (IllegalArgumentException e) {
                            throw e;
                        }
                    } else {
                        // The one accepted name that is not mapped leaves result unchanged, which
                        // is why parseVersions must check for an empty result.
                        try {
                            if (!name.equalsIgnoreCase(strings[21]))
                                throw new IllegalArgumentException(name + strings[13]);
                        } catch (IllegalArgumentException e) {
                            throw e;
                        }
                    }
                } else {
                    // Kept with its caller's spelling, since the checks above ignore case.
                    try {
                        if (!result.contains(name)) {
                            result.add(name);
                        }
                    } catch (IllegalArgumentException e) {
                        throw e;
                    }
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }
        }

        // Drop SSLv3 when the provider flag asks for it; fail if nothing is left
        try {
            // Example of the removal: an input of SSL_V3 and TLS_V1 with sslv3Disabled gives just
            // TLS_V1. An input of only SSL_V3 gives an empty list, which throws here instead of
            // producing an empty set.
            if (result.contains(ProtocolVersion.SSL_V3.name)) {

                try {
                    if (IBMJSSEProvider2.sslv3Disabled) {
                        try {
                            if (debug != null) {
                                if (Debug.isOn(strings[18])) {
                                    System.out.println(strings[20]);
                                }
                            }
                        } catch (IllegalArgumentException e) {
                            throw e;
                        }

                        boolean removed = result.remove(ProtocolVersion.SSL_V3.name);
                        if (result.size() == 0 && removed) {
                            throw new IllegalArgumentException(strings[16]);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    throw e;
                }
            }

            return result;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Turns normalized names into ProtocolVersion objects in list order. It throws on a null name,
     * on any name the current option mode forbids, and on any name that is not one of the four
     * standard ones.
     */
    private static ArrayList<ProtocolVersion> toVersions(ArrayList<String> prots) {
        ArrayList<ProtocolVersion> newvers = new ArrayList<ProtocolVersion>();
        int i = 0;

        while (i < prots.size()) {
            String name = prots.get(i);
            try {
                if (name == null) {
                    throw new IllegalArgumentException(strings[1]);
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }

            // Only the names allowed by the current options pass
            try {
                // Checks are tried in a fixed order: strict, then flags, then mode 1, then mode 2,
                // and the first matching option decides. With no option active, any of the four
                // names passes. Comparisons here are case-sensitive, unlike the checks that
                // follow. For example, in mode 2 the SSL_V3 name throws here, before it is parsed.
                if (JsseOptions.isStrict()) {
                    if (!name.equals(ProtocolVersion.TLS_V1.name)) {
                        throw new IllegalArgumentException(strings[0]);
                    }
                } else if (JsseOptions.getFlags() != 0) {
                    if (!name.equals(ProtocolVersion.TLS_V1_2.name)) {
                        throw new IllegalArgumentException(strings[5]);
                    }
                } else if (JsseOptions.getMode() == 1) {
                    if (!name.equals(ProtocolVersion.TLS_V1_2.name)) {
                        throw new IllegalArgumentException(strings[2]);
                    }
                } else if (JsseOptions.getMode() == 2) {
                    if (!name.equals(ProtocolVersion.TLS_V1.name) && !name.equals(ProtocolVersion.TLS_V1_1.name)
                            && !name.equals(ProtocolVersion.TLS_V1_2.name)) {
                        throw new IllegalArgumentException(strings[4]);
                    }
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }

            // Names that pass the option check are parsed into versions; i advances only on this
            // path, and every other path ends in an exception.
            try {
                if (name.equalsIgnoreCase(ProtocolVersion.SSL_V3.name)
                        || name.equalsIgnoreCase(ProtocolVersion.TLS_V1.name)
                        || name.equalsIgnoreCase(ProtocolVersion.TLS_V1_1.name)
                        || name.equalsIgnoreCase(ProtocolVersion.TLS_V1_2.name)) {
                    try {
                        if (!newvers.contains(name)) {
                            newvers.add(ProtocolVersion.parse(name));
                        }
                    } catch (IllegalArgumentException e) {
                        throw e;
                    }

                    ++i;
                    continue;
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }

            try {
                throw new IllegalArgumentException(name + strings[3]);
            } catch (IllegalArgumentException e) {
                throw e;
            }
        }

        return newvers;
    }

    /**
     * Entry point for the String[] constructor: rejects a null array, normalizes the names, then
     * converts them. An empty array gives an empty list, and the constructor turns that into a set
     * whose bounds are NONE.
     */
    private static ArrayList<ProtocolVersion> parseVersions(String[] names) {
        try {
            if (names == null) {
                throw new IllegalArgumentException(strings[6]);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        ArrayList<String> allNames = normalizeNames(names);
        if (allNames.isEmpty() && names.length != 0) // only SSLv2Hello was named
            throw new IllegalArgumentException(strings[9]);
        ArrayList<ProtocolVersion> allVers = toVersions(allNames);
        return allVers;
    }

    /**
     * Every set built from names goes through parseVersions before the list constructor runs.
     */
    VersionSet(String[] names) {
        this(parseVersions(names));
    }

    /**
     * Takes ownership of the given list without copying and sorts it in place. The caller's list
     * therefore becomes the set's storage.
     */
    VersionSet(ArrayList<ProtocolVersion> allVers) {

        // While the property left an error behind, no set can be built, whatever list is passed.
        if (pendingError != null) {
            throw pendingError;

        } else {
            try {
                this.versions = allVers;
                // A set made of SSL_V2 alone is rejected. SSL_V2 combined with other versions is
                // allowed, although contains never reports it.
                if (this.versions.size() == 1) {
                    try {
                        if (this.versions.contains(ProtocolVersion.SSL_V2)) {
                            throw new IllegalArgumentException(strings[9]);
                        }
                    } catch (IllegalArgumentException e) {
                        throw e;
                    }
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }
            try {
                if (this.versions.size() == 0) {
                    this.minVersion = ProtocolVersion.NONE;
                    this.maxVersion = ProtocolVersion.NONE;
                    this.baseVersion = ProtocolVersion.NONE;
                } else {
                    // Sorting relies on ProtocolVersion's natural order. After it, index 0 is the
                    // lowest version and the last index the highest.
                    Collections.sort(this.versions);
                    this.minVersion = this.versions.get(0);
                    this.maxVersion = this.versions.get(this.versions.size() - 1);
                    this.baseVersion = this.versions.get(0);
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }
        }
    }

    /**
     * Membership test over the stored versions. SSL_V2 always answers false, even when the list
     * holds it.
     */
    boolean contains(ProtocolVersion v) {
        try {
            if (v == ProtocolVersion.SSL_V2) {
                return false;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        return this.versions.contains(v);
    }

    /**
     * Returns the stored list itself in sorted order, so changes made through it would change this
     * set.
     */
    Collection<ProtocolVersion> getVersions() {
        return this.versions;
    }

    /**
     * Returns the highest stored version whose value is not above v's. The loop stops at the first
     * larger value, so it depends on the list being in ascending value order. With values 768, 769
     * and 771 and v at 770, it keeps 768, then 769, and stops at 771, returning 769. It returns
     * null if every stored value is higher or the set is empty.
     */
    ProtocolVersion floor(ProtocolVersion v) {
        ProtocolVersion floor = null;
        Iterator<ProtocolVersion> iterator = this.versions.iterator();

        while (iterator.hasNext()) {
            ProtocolVersion pv = iterator.next();
            try {
                if (pv.value > v.value) {
                    break;
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }

            floor = pv;
        }

        return floor;
    }

    synchronized String[] toStringArray() {
        Vector<String> vers = new Vector<String>();

        Iterator<ProtocolVersion> iterator = this.versions.iterator();

        while (iterator.hasNext()) {
            ProtocolVersion ver = iterator.next();
            try {
                // Maps each wire value back to its protocol name: 768 gives SSL_V3, 769 TLS_V1,
                // 770 TLS_V1_1 and 771 TLS_V1_2. Any other value, such as SSL_V2 or NONE, is left
                // out of the returned array.
                switch (ver.value) {
                case 768:
                    vers.add(ProtocolVersion.SSL_V3.name);
                    break;
                case 769:
                    vers.add(ProtocolVersion.TLS_V1.name);
                    break;
                case 770:
                    vers.add(ProtocolVersion.TLS_V1_1.name);
                    break;
                case 771:
                    vers.add(ProtocolVersion.TLS_V1_2.name);
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }

        }

        return vers.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return this.versions.toString();
    }

    /**
     * Returns the shared client or server set built at class load, not a new instance.
     */
    static VersionSet select(boolean clientSide) {
        try {
            if (clientSide) {
                return clientVersions;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        return serverVersions;
    }

    /**
     * Compares the two sets as collections, ignoring order and duplicates, so a set equals its own
     * sorted copy.
     */
    public boolean sameAs(VersionSet b) {
        try {
            return this.versions.containsAll(b.versions) && b.versions.containsAll(this.versions);
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Reports whether b holds exactly the same versions as the shared client or server set.
     */
    static boolean selectContains(VersionSet b, boolean clientSide) {
        boolean result;
        if (clientSide) {
            result = clientVersions.sameAs(b);
        } else {
            result = serverVersions.sameAs(b);
        }

        return result;
    }

    static VersionSet getDefaultVersions() {
        return defaultVersions;
    }

    static boolean isUsingFallback() {
        return usingFallback;
    }

    /**
     * Keeps, in input order, each name that the property or fallback requested, matching exactly.
     * Returns a new array, or null instead of an empty array when nothing matches.
     */
    public static String[] filterSupported(String[] names) {
        ArrayList<String> supported = new ArrayList<String>();

        for (String name : names) {
            try {
                if (requestedNames.contains(name)) {
                    supported.add(name);
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }

        }

        try {
            if (supported.size() != 0) {
                String[] newnames = new String[supported.size()];
                int i;
                try {
                    for (i = 0; i < newnames.length; ++i) {
                        newnames[i] = supported.get(i);
                    }
                } catch (IllegalArgumentException e) {
                    throw e;
                }

                return newnames;
            } else {
                try {
                    if (debug != null) {
                        if (Debug.isOn(strings[8])) {
                            System.out.println(strings[7]);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    throw e;
                }

                // Callers must handle null. The static initializer passes this result straight to
                // the VersionSet constructor.
                return null;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    // First step of undoing the XOR encoding of the string constants
    private static char[] toChars(String s) {
        // A one-char constant gets one extra XOR on its only char before decode runs, so those
        // constants use a different key at position 0.
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x31;
        }
        return chars;
    }

    // Second step: XOR each char with a five-value rolling key
    private static String decode(char[] chars) {
        // The key repeats every five chars. For example, position 7 uses the case 2 key because 7
        // % 5 is 2. XOR applied twice with the same key restores the input, so the same routine
        // both encodes and decodes.
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        // Interning makes equal decoded constants share a single String instance.
        return new String(chars).intern();
    }

}
