/*
 * Generates fresh EC key pairs for each instance and uses Bouncy Castle to issue a chain in which
 * the root signs itself, the root signs the intermediate and the intermediate signs the leaf.
 * Field initializers run in the order written, so the keys exist before the certificates that use
 * them.
 */
package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test certificates: a root, an intermediate and a leaf, valid from 2000 (leaf: from now). */
public final class TestPki {
    static final Date Y2000 = new Date(946684800000L), Y2001 = new Date(978307200000L);
    /**
     * Set to one day (86400000 ms) after this class is loaded, so every certificate stays valid
     * for tests run within that day.
     */
    static final Date LATER = new Date(System.currentTimeMillis() + 86400000L);

    final KeyPair rootKey = key(), interKey = key(), leafKey = key();
    public final X509Certificate root = cert("CN=Root", rootKey, "CN=Root", rootKey, true, Y2000, LATER);
    public final X509Certificate inter = cert("CN=Inter", interKey, "CN=Root", rootKey, true, Y2000, LATER);
    /**
     * Starts at construction time, so the leaf is not valid for any earlier moment; with ca false
     * it carries no basicConstraints extension.
     */
    public final X509Certificate leaf = cert("CN=Leaf", leafKey, "CN=Inter", interKey, false, new Date(), LATER);

    private static KeyPair key() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(256);
            return g.generateKeyPair();
        } catch (Exception e) {
            // Checked exceptions are wrapped so that the key and certificate fields can be set in
            // their initializers.
            throw new IllegalStateException(e);
        }
    }

    static X509Certificate cert(String subject, KeyPair subjectKey, String issuer, KeyPair issuerKey,
            boolean ca, Date from, Date to) {
        try {
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                    BigInteger.valueOf(System.nanoTime()), from, to, new X500Name(subject), subjectKey.getPublic());
            if (ca) {
                // Marked critical, with cA set and no path length limit.
                b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            }
            // Signed with the issuer's private key, so the issuer name must match the key pair
            // passed with it. The Bouncy Castle certificate holder is then converted to a JCA
            // X509Certificate.
            return new JcaX509CertificateConverter().getCertificate(
                    b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
