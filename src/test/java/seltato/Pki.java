/*
 * Makes key pairs, dates counted in days from a fixed instant, content signers and X.509
 * certificates for the tests, with BouncyCastle registered as a provider when the class loads.
 * cert() takes serial numbers from a shared counter and lets an Ext callback add extensions before
 * the certificate is signed; ca() is such a callback for CA certificates.
 */
package seltato;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keys, certificates and signers for the tests, made with BouncyCastle. */
final class Pki
{
    /**
     * day() counts from this fixed instant, so certificate validity and stamp times do not depend
     * on the clock.
     */
    static final Date NOW = new Date(1700000000000L);

    static final String ROOT = "C=DE,O=Org,CN=Root";

    static final String CA = "C=DE,O=Org,CN=CA";

    /**
     * Shared counter: the certificates made in one run get serials 1, 2, 3 and so on.
     */
    private static long serial = 1;

    static
    {
        // Registration is needed because signer() and brainpool key generation ask for the
        // provider BC by name.
        Security.addProvider(new BouncyCastleProvider());
    }

    interface Ext
    {
        void add(X509v3CertificateBuilder b) throws Exception;
    }

    static KeyPair keys(String alg) throws Exception
    {
        // Brainpool names get a BC EC generator with that named curve, names starting with Ed keep
        // the generator's defaults, EC gets 256 bits and any other algorithm, such as RSA, 2048
        // bits.
        boolean curve = alg.startsWith("brainpool");
        KeyPairGenerator g = curve ? KeyPairGenerator.getInstance("EC", "BC") : KeyPairGenerator.getInstance(alg);
        if (curve)
            g.initialize(new java.security.spec.ECGenParameterSpec(alg));
        else if (!alg.startsWith("Ed"))
            g.initialize(alg.equals("EC") ? 256 : 2048);
        return g.generateKeyPair();
    }

    static Date day(int days)
    {
        // Long arithmetic keeps large offsets from overflowing int: day(3000) adds 259200000000
        // milliseconds.
        return new Date(NOW.getTime() + days * 86400000L);
    }

    static ContentSigner signer(String alg, PrivateKey key) throws Exception
    {
        return new JcaContentSignerBuilder(alg).setProvider("BC").build(key);
    }

    static X509Cert cert(String subject, PublicKey key, String issuer, PrivateKey signer, String alg, int from, int to,
        Ext ext) throws Exception
    {
        // from and to are days relative to NOW, for example -10 and 3000; each certificate takes
        // the next serial.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
            BigInteger.valueOf(serial++), day(from), day(to), new X500Name(subject), key);
        if (ext != null)
            ext.add(b);
        return new X509Cert(b.build(signer(alg, signer)).getEncoded());
    }

    /** A CA's basic constraints (pathLen), its key identifier and that of its issuer's key. */
    static Ext ca(int pathLen, PublicKey key, PublicKey issuerKey)
    {
        // Basic constraints are critical; the subject and authority key identifiers link the
        // certificate to its own key and to its issuer's key.
        return b -> {
            JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(pathLen));
            b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(key));
            b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(issuerKey));
        };
    }
}
