/*
 * Tests that CertRevocationList reads a version 2 CRL that the test builds and signs with Bouncy
 * Castle, and that it rejects one signed with an algorithm it does not know. Each parsed CRL is
 * checked field by field, checked to encode back to the same bytes, and checked against its
 * printed form.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltato.Pki.day;

import java.math.BigInteger;
import java.security.KeyPair;
import java.text.ParseException;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.junit.jupiter.api.Test;

class CertRevocationListTest
{
    /**
     * Builds a DER CRL issued by Pki.CA. Its thisUpdate is day 0 and its nextUpdate is day 7. It
     * has two revoked serials, a CRL number of 42 and an authority key identifier taken from the
     * fresh key, and it is signed with sigAlg.
     */
    static byte[] crl(String keyAlg, String sigAlg) throws Exception
    {
        KeyPair key = Pki.keys(keyAlg);
        X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name(Pki.CA), day(0));
        b.setNextUpdate(day(7));
        b.addCRLEntry(BigInteger.valueOf(0x1234), day(-3), CRLReason.keyCompromise);
        b.addCRLEntry(BigInteger.valueOf(0x5678), day(-2), CRLReason.superseded);
        b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(42)));
        b.addExtension(Extension.authorityKeyIdentifier, false,
            new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(key.getPublic()));
        return b.build(Pki.signer(sigAlg, key.getPrivate())).getEncoded();
    }

    @Test
    void readsAndPrintsSignedCrls() throws Exception
    {
        String[][] algs = {{"RSA", "SHA256withRSA", "1.2.840.113549.1.1.11"},
            {"EC", "SHA256withECDSA", "1.2.840.10045.4.3.2"}};
        for (String[] alg : algs)
        {
            byte[] der = crl(alg[0], alg[1]);
            CertRevocationList crl = new CertRevocationList((DerSequence) Asn1Reader.read(der));
            assertArrayEquals(der, crl.getEncoded());
            TbsCertList tbs = crl.getTbsCertList();
            // A v2 CRL stores its version as the integer 1.
            assertEquals(BigInteger.ONE, tbs.getVersion());
            assertEquals(alg[2], tbs.getSignatureAlgorithm().getAlgorithm().toString());
            // The name is expected in the printed form "CN=CA, O=Org, C=DE".
            assertEquals("CN=CA, O=Org, C=DE", tbs.getIssuer().getName());
            assertEquals(day(0), tbs.getThisUpdate());
            assertEquals(day(7), tbs.getNextUpdate());
            String text = crl.format("", false);
            assertTrue(text.contains("        version = v2\n        signature =\n"), text);
            assertTrue(text.contains("        issuer =\n        CN=CA, O=Org, C=DE\n"), text);
            // 4660 and 22136 are the decimal forms of the serials 0x1234 and 0x5678. 0A0101 is the
            // DER ENUMERATED value 1, which is the reason code keyCompromise.
            assertTrue(text.contains("4660") && text.contains("22136") && text.contains("0A0101"), text);
            assertTrue(text.contains("            2.5.29.20 = 42\n            2.5.29.35 = SEQUENCE {"), text);
        }
    }

    @Test
    void unknownAlgorithmIsRejected() throws Exception
    {
        DerSequence seq = (DerSequence) Asn1Reader.read(crl("Ed25519", "Ed25519"));
        ParseException e = assertThrows(ParseException.class, () -> new CertRevocationList(seq));
        assertTrue(e.getMessage().startsWith("Unknown hash algorithm used by this CRL: 1.3.101.112"));
    }
}
