/*
 * Checks the CMS signed-data code against BouncyCastle in both directions. BouncyCastle builds
 * signatures, counter signatures, time stamp tokens and archive time stamps, which
 * SignedDataWrapper, ContentInfo and TimeStampToken must read, print and verify. SignedDataWrapper
 * builds signatures that BouncyCastle must accept. keys() makes the key pairs and self-signed
 * certificates once, and every test shares them as static fields. The helpers build on one
 * another: gen makes a signer generator, sign runs it over DATA with extra certificates, and tst
 * issues a token from the TSA identity. Changed or mismatched inputs check that verification fails
 * or throws.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.RoleSyntax;
import org.bouncycastle.asn1.x509.X509AttributeIdentifiers;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CMS signed data: create, read and verify, print, and the rules these rest on. */
class CmsSignedDataTest
{
    /**
     * The content every signature here covers. verify passes it back as detached content, and the
     * brainpool test finds its text inside the encoding so it can change one bit.
     */
    static final byte[] DATA = "signed content".getBytes(StandardCharsets.UTF_8);

    /**
     * Holds one identity in two forms: the project's X509Cert and a BouncyCastle holder parsed
     * from the same encoded bytes, so both libraries are given the same certificate.
     */
    record Id(KeyPair kp, X509Cert cert, X509CertificateHolder holder) {}

    /**
     * keys() fills these before any test runs. ec521 has the same subject CN=EC Signer as ec, so
     * subject-name checks expect the same text for both.
     */
    static Id rsa, ec, ec521, tsa;

    @BeforeAll
    static void keys() throws Exception
    {
        // The RSA signer carries a subject alternative name of GeneralName tag 1, an e-mail
        // address. The TSA certificate marks time stamping as a critical extended key usage, which
        // a time stamp token's signer needs.
        rsa = id("RSA", "Signer", b -> b.addExtension(org.bouncycastle.asn1.x509.Extension.subjectAlternativeName,
            false, new GeneralNames(new org.bouncycastle.asn1.x509.GeneralName(1, "signer@example.org"))));
        ec = id("EC", "EC Signer", null);
        tsa = id("RSA", "TSA", b -> b.addExtension(org.bouncycastle.asn1.x509.Extension.extendedKeyUsage, true,
            new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
        // The P-521 key is made here rather than through id(), because it needs a key size and a
        // SHA-512 signature on its certificate. It serves the SHA512withPLAIN-ECDSA case.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(521);
        KeyPair kp = g.generateKeyPair();
        X509Cert c = Pki.cert("CN=EC Signer", kp.getPublic(), "CN=EC Signer", kp.getPrivate(), "SHA512withECDSA", -10,
            3000, null);
        ec521 = new Id(kp, c, new X509CertificateHolder(c.getEncoded()));
    }

    /** An attribute certificate for the RSA signer. */
    static X509AttributeCertificateHolder ac() throws Exception
    {
        // The holder is the RSA signer's certificate, and the RSA signer's own key signs it, even
        // though the issuer is named CN=AA.
        return new X509v2AttributeCertificateBuilder(
            new AttributeCertificateHolder(rsa.holder()), new AttributeCertificateIssuer(new X500Name("CN=AA")),
            BigInteger.TEN, Pki.day(-1), Pki.day(9))
            .addAttribute(X509AttributeIdentifiers.id_at_role, new RoleSyntax("signer"))
            .build(Pki.signer("SHA256withRSA", rsa.kp().getPrivate()));
    }

    static Id id(String alg, String cn, Pki.Ext ext) throws Exception
    {
        // The certificate's signature algorithm follows the key type: RSA gets SHA256withRSA, and
        // any other algorithm, EC or brainpoolP256r1, gets SHA256withECDSA.
        KeyPair kp = Pki.keys(alg);
        X509Cert c = Pki.cert("CN=" + cn, kp.getPublic(), "CN=" + cn, kp.getPrivate(),
            alg.equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA", -10, 3000, ext);
        return new Id(kp, c, new X509CertificateHolder(c.getEncoded()));
    }

    static byte[] sha256(byte[] data) throws Exception
    {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static Attribute attr(String type, ASN1Encodable value)
    {
        // Wraps the single value in the DER SET that an attribute requires, under the OID given as
        // text.
        return new Attribute(new ASN1ObjectIdentifier(type), new DERSet(value));
    }

    static SignerInfoGenerator gen(Id id, String alg, AttributeTable signed, AttributeTable unsigned) throws Exception
    {
        // Either attribute table may be null to keep BouncyCastle's defaults. Unsigned attributes
        // go through a fixed-table generator, so the same table is added to each signature this
        // generator makes.
        JcaSimpleSignerInfoGeneratorBuilder b = new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC");
        if (signed != null)
            b.setSignedAttributeGenerator(signed);
        if (unsigned != null)
            b.setUnsignedAttributeGenerator(new SimpleAttributeTableGenerator(unsigned));
        return b.build(alg, id.kp().getPrivate(), id.holder());
    }

    /** A signature by BouncyCastle over DATA with the certificates (attribute certificates, CRLs) given. */
    static CMSSignedData sign(Id id, String alg, boolean encapsulate, AttributeTable signed, Object... certs)
        throws Exception
    {
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSignerInfoGenerator(gen(id, alg, signed, null));
        // Each extra object is sorted by type into attribute certificates, CRLs or certificates,
        // and anything else is cast to X509CertificateHolder. With no extra objects the signature
        // carries no certificates, which the rejection test relies on.
        for (Object c : certs)
            if (c instanceof X509AttributeCertificateHolder)
                g.addAttributeCertificate((X509AttributeCertificateHolder) c);
            else if (c instanceof X509CRLHolder)
                g.addCRL((X509CRLHolder) c);
            else
                g.addCertificate((X509CertificateHolder) c);
        // With encapsulate false the result is detached, and DATA must be supplied again to verify
        // it.
        return g.generate(new CMSProcessableByteArray(DATA), encapsulate);
    }

    /** A TSA's time stamp token (ContentInfo) at Pki.NOW over data; unsigned attributes go to the TSA's signer. */
    static ASN1Encodable tst(byte[] data, AttributeTable unsigned) throws Exception
    {
        TimeStampTokenGenerator g = new TimeStampTokenGenerator(gen(tsa, "SHA256withRSA", null, unsigned),
            new JcaDigestCalculatorProviderBuilder().build()
                .get(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
            new ASN1ObjectIdentifier("1.2.3.4"));
        // The TSA certificate goes into the token so a reader of the token finds its signer there.
        g.addCertificates(new CollectionStore<>(List.of(tsa.holder())));
        return g.generate(new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256, sha256(data)), BigInteger.ONE,
            Pki.NOW).toCMSSignedData().toASN1Structure();
    }

    static SignerInformation first(CMSSignedData sd)
    {
        // Takes only the first signer; each signature built by sign has one top-level signer.
        return sd.getSignerInfos().getSigners().iterator().next();
    }

    static boolean verify(byte[] cms, boolean enveloping) throws Exception
    {
        // Enveloping data is verified against its own content at signer index 0, and detached data
        // gets DATA as external content. A fresh event vector is passed and then discarded.
        SignedDataWrapper w = new SignedDataWrapper(cms);
        return enveloping ? w.verifySignatureAt(0, null, null, false, false, new Vector<>())
            : w.verifySignature(0, DATA, null, null, null, null, false, new Vector<>());
    }

    @Test
    void createsSignaturesThatBouncyCastleVerifies() throws Exception
    {
        // The signature algorithm OID that BouncyCastle is expected to report, one per variant v.
        String[] sigAlgs = {"1.2.840.113549.1.1.1", "1.2.840.113549.1.1.11", "1.2.840.10045.4.3.2",
            "2.16.840.1.101.3.4.3.10"};
        // Variant 0 is RSA enveloping with RAW_CONTENT as content type. Variant 1 is RSA detached
        // with a precomputed SHA-256 hash and AlternateHashAlgorithm. Variant 2 is EC with
        // SHA-256, and variant 3 is EC with SHA3-256.
        for (int v = 0; v < 4; v++)
        {
            Id id = v >= 2 ? ec : rsa;
            boolean detached = v == 1;
            SignedDataWrapper w = new SignedDataWrapper(detached ? null : DATA,
                v == 0 ? new ObjectIdentifier(ObjectIdentifier.RAW_CONTENT) : null);
            SignerInfo si = w.createSignerInfo(true, detached ? sha256(DATA) : null,
                v == 1 ? new AlternateHashAlgorithm() : v == 3 ? new Sha3_256Digest() : new Sha256Digest(), false,
                id.cert(), Pki.NOW, null, null, null);
            // The signature is made outside the wrapper over getDigestToSign. NONEwith algorithms
            // sign the given bytes without hashing, so for RSA a fixed encoded prefix is fed
            // first, and ECDSA gives its r and s values in P1363 form.
            Signature s = Signature.getInstance(v >= 2 ? "NONEwithECDSAinP1363Format" : "NONEwithRSA");
            s.initSign(id.kp().getPrivate());
            if (v < 2)
                s.update(Hex.decode("3031300d060960864801650304020105000420"));
            s.update(si.getDigestToSign());
            w.addSignature(si, s.sign(), false);
            byte[] cms = w.getEncoded();
            // BouncyCastle needs the content again to rebuild a detached signature. Then both
            // BouncyCastle and the project's verify must accept it.
            CMSSignedData bc = detached ? new CMSSignedData(new CMSProcessableByteArray(DATA), cms)
                : new CMSSignedData(cms);
            assertTrue(first(bc).verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(id.holder())));
            assertEquals(sigAlgs[v], first(bc).getEncryptionAlgOID());
            assertTrue(verify(cms, !detached));
        }
    }

    @Test
    void verifiesBouncyCastleSignaturesAndFailsTamperedOnes() throws Exception
    {
        X509AttributeCertificateHolder ac = ac();
        for (String alg : new String[] {"SHA256withRSA", "SHA256withRSAandMGF1", "SHA256withECDSA",
            "SHA512withPLAIN-ECDSA"})
            for (boolean enveloping : new boolean[] {true, false})
            {
                // Plain ECDSA goes to ec521, other ECDSA to ec, and the RSA and PSS algorithms to
                // rsa. Each case is tried both enveloping and detached.
                Id id = alg.endsWith("ECDSA") ? alg.contains("PLAIN") ? ec521 : ec : rsa;
                // The signer certificate and the attribute certificate are both embedded.
                byte[] cms = sign(id, alg, enveloping, null, id.holder(), ac).getEncoded("DER");
                assertTrue(verify(cms, enveloping), alg);
                SignedDataWrapper w = new SignedDataWrapper(cms);
                // Parsing and re-encoding must give back the exact DER bytes.
                assertArrayEquals(cms, w.getEncoded(), alg);
                assertEquals(id.cert(), w.getSignerInfo(0));
                assertEquals(id == rsa ? "CN=Signer" : "CN=EC Signer", w.getSubjectName(0));
                assertNotNull(w.getSigningTime(0));
                // Only the RSA signer is the holder named in the attribute certificate ac, and
                // both this count and the presence of signer attributes are expected to differ
                // between RSA and the EC signers.
                assertEquals(id == rsa ? 1 : 0, Collections.list(w.getCounterSignatures(id.cert(), 0)).size());
                assertEquals(id == rsa, w.getSignerAttributes(0) != null);
                byte[] sig = w.getSignatureValue(0);
                // Finds the signature value inside the encoding by a byte scan, then flips the low
                // bit of its last byte. The structure still parses, but the signature no longer
                // matches.
                for (int i = 0;; i++)
                    if (java.util.Arrays.equals(sig, java.util.Arrays.copyOfRange(cms, i, i + sig.length)))
                    {
                        cms[i + sig.length - 1] ^= 1;
                        break;
                    }
                assertFalse(verify(cms, enveloping), alg);
            }
    }

    @Test
    void verifiesBrainpoolSignatureAndFailsChangedContent() throws Exception
    {
        // id() gives the brainpool key SHA256withECDSA and a self-signed certificate, which
        // isIssuedBy confirms.
        Id bp = id("brainpoolP256r1", "BP Signer", null);
        assertTrue(bp.cert().isIssuedBy(bp.cert()));
        byte[] cms = sign(bp, "SHA256withECDSA", true, null, bp.holder()).getEncoded();
        assertTrue(verify(cms, true));
        // ISO-8859-1 maps each byte to one char, so the index of the text is the byte offset of
        // the encapsulated content. Flipping one bit there changes the content while the signature
        // stays the same.
        cms[new String(cms, StandardCharsets.ISO_8859_1).indexOf("signed content")] ^= 1;
        assertFalse(verify(cms, true));
    }

    @Test
    void printsContentInfoWithTimeStampsAndCounterSignature() throws Exception
    {
        // The signed attribute holds a time stamp over DATA, and the unsigned attribute below
        // holds one over the signature value. Both tokens carry Pki.NOW.
        AttributeTable signed = new AttributeTable(attr("1.2.840.113549.1.9.16.2.20", tst(DATA, null)));
        CMSSignedData sd = sign(rsa, "SHA256withRSA", true, signed, rsa.holder(), ec.holder());
        SignerInformation si = SignerInformation.replaceUnsignedAttributes(first(sd),
            new AttributeTable(attr("1.2.840.113549.1.9.16.2.14", tst(first(sd).getSignature(), null))));
        CMSSignedDataGenerator cg = new CMSSignedDataGenerator();
        cg.addSignerInfoGenerator(gen(ec, "SHA256withECDSA", null, null));
        // The EC identity counter-signs the RSA signature. Its certificate was embedded by sign,
        // so the counter signature can be checked from the CMS alone.
        si = SignerInformation.addCounterSigners(si, cg.generateCounterSigners(si));
        byte[] cms = CMSSignedData.replaceSigners(sd, new SignerInformationStore(si)).getEncoded();

        // The printout must show the content time stamp OID, the counter signature, and the
        // imprint algorithm and time of the tokens.
        String text = new ContentInfo(new ByteArrayInputStream(cms)).toStringIndented("", false);
        for (String part : new String[] {"1.2.840.113549.1.9.16.2.20", "1.2.840.113549.1.9.6", "counter signature =",
            "message imprint = SHA-256", "time stamp = " + Pki.NOW})
            assertTrue(text.contains(part), part + " in " + text);
        SignedDataWrapper w = new SignedDataWrapper(cms);
        // Here parseContent gives 2, for one signer plus its counter signer, and index 1 must
        // verify as well.
        assertEquals(2, w.parseContent());
        assertTrue(w.verifySignatureAt(1, null, null, false, false, new Vector<>()));
        assertEquals(Pki.NOW, w.getTimestamp(0));
        assertEquals(Pki.NOW, w.getSignedAttributes(0)[0].getTime());
    }

    @Test
    void timeStampTokenGivesItsCertificatesToTheChainBuilder() throws Exception
    {
        // ChainBuilderTest.chain() is called before its ca, caKey and root are read below.
        ChainBuilderTest.chain();
        KeyPair kp = Pki.keys("EC");
        X509Cert c = Pki.cert("CN=TSA", kp.getPublic(), Pki.CA, ChainBuilderTest.caKey.getPrivate(), "SHA256withECDSA",
            -10, 100, b -> b.addExtension(org.bouncycastle.asn1.x509.Extension.extendedKeyUsage, true,
                new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
        Id t = new Id(kp, c, new X509CertificateHolder(c.getEncoded()));
        TimeStampTokenGenerator g = new TimeStampTokenGenerator(gen(t, "SHA256withECDSA", null, null),
            new JcaDigestCalculatorProviderBuilder().build()
                .get(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
            new ASN1ObjectIdentifier("1.2.3.4"));
        // The token carries the TSA certificate and the CA certificate, while the chain builder
        // gets a store built from root, so the CA link is offered only through the token.
        g.addCertificates(new CollectionStore<>(List.of(t.holder(),
            new X509CertificateHolder(ChainBuilderTest.ca.getEncoded()))));
        byte[] token = g.generate(SignatureValidatorTest.request().generate(TSPAlgorithms.SHA256, sha256(DATA)),
            BigInteger.ONE, Pki.NOW).getEncoded();
        assertTrue(new TimeStampToken(new ByteArrayInputStream(token)).verify(DATA, null, Pki.NOW,
            new ChainBuilder(ChainBuilderTest.store(ChainBuilderTest.root)), null, null, null, null, 60L, false, false));
    }

    @Test
    void rejectsOtherContentAndWrongOrMissingSignerCertificate() throws Exception
    {
        // A detached signature checked against other content must fail, and the last event gives
        // the reason code.
        SignedDataWrapper w = new SignedDataWrapper(sign(rsa, "SHA256withRSA", false, null, rsa.holder()).getEncoded());
        Vector<CheckEvent> events = new Vector<>();
        assertFalse(w.verifySignature(0, "other".getBytes(), null, null, null, null, false, events));
        assertEquals(6018, events.lastElement().getCode());

        // A signing-certificate-v2 attribute holds the hash of the EC certificate while the RSA
        // key signs. Verification throws with the message checked below.
        AttributeTable otherCert = new AttributeTable(attr("1.2.840.113549.1.9.16.2.47",
            new SigningCertificateV2(new ESSCertIDv2(sha256(ec.cert().getEncoded())))));
        byte[] cms = sign(rsa, "SHA256withRSA", true, otherCert, rsa.holder()).getEncoded();
        assertEquals("SigningCertHash wrong", assertThrows(ParseException.class, () -> verify(cms, true)).getMessage());

        // Signed without any certificate, so verifying throws and the subject name falls back to
        // issuer and serial number. After addSigner supplies the certificate, verification
        // succeeds.
        SignedDataWrapper noCert = new SignedDataWrapper(sign(rsa, "SHA256withRSA", true, null).getEncoded());
        assertThrows(ParseException.class, () -> noCert.verifySignatureAt(0, null, null, false, false, null));
        assertTrue(noCert.getSubjectName(0).startsWith("issuer 'CN=Signer', SN=0x"));
        noCert.addSigner(rsa.cert());
        assertTrue(noCert.verifySignatureAt(0, null, null, false, false, null));
    }

    @Test
    void judgesAlgorithmsByTheTimeOfTheSignature() throws Exception
    {
        // A SHA-1 signature passes when judged at Pki.day(-3300), with an event of code 55 naming
        // SHA-1. It throws when judged at Pki.NOW, so the time argument decides.
        SignedDataWrapper w = new SignedDataWrapper(sign(rsa, "SHA1withRSA", true, null, rsa.holder()).getEncoded());
        Vector<CheckEvent> events = new Vector<>();
        assertTrue(w.verifySignature(0, null, null, null, Pki.day(-3300), null, true, events));
        assertTrue(events.stream().anyMatch(e -> e.getCode() == 55 && "SHA-1".equals(e.getArgument())));
        assertThrows(VerificationException.class,
            () -> w.verifySignature(0, null, null, null, Pki.NOW, null, true, new Vector<>()));
    }

    @Test
    void checksTheHashIndexOfAnArchiveTimeStamp() throws Exception
    {
        // Only the unchanged signature has a valid hash index, and each of the three swaps must
        // break it.
        assertTrue(withHashIndex(0).validateHashIndex(0, 0));
        for (int changed = 1; changed <= 3; changed++)
            assertFalse(withHashIndex(changed).validateHashIndex(0, 0), "changed " + changed);
    }

    /**
     * A signature with a certificate, an attribute certificate, a CRL, a signature time stamp and an archive time
     * stamp v3 whose ats-hash-index-v3 names them; changed 1, 2 or 3 puts another certificate, CRL or time stamp
     * in their place.
     */
    static SignedDataWrapper withHashIndex(int changed) throws Exception
    {
        X509CRLHolder crl = new X509CRLHolder(CertRevocationListTest.crl("RSA", "SHA256withRSA"));
        X509AttributeCertificateHolder ac = ac();
        // changed 1 embeds the EC certificate instead of the RSA one, and changed 2 embeds a newly
        // made CRL instead of crl. The index below is always built from rsa, ac, crl and sts, so
        // each swap leaves an entry that matches nothing in the signature.
        CMSSignedData sd = sign(rsa, "SHA256withRSA", true, null, changed == 1 ? ec.holder() : rsa.holder(), ac,
            changed == 2 ? new X509CRLHolder(CertRevocationListTest.crl("RSA", "SHA256withRSA")) : crl);
        Attribute sts = attr("1.2.840.113549.1.9.16.2.14", tst(first(sd).getSignature(), null));
        // The index holds the hash algorithm, then certificate hashes, CRL hashes and
        // unsigned-attribute hashes. The attribute certificate is hashed with the implicit tag 2
        // it has in the certificate set. The time stamp attribute is hashed as its type OID
        // encoding followed by the DER of its value.
        DERSequence index = new DERSequence(new ASN1Encodable[] {
            new org.bouncycastle.asn1.x509.AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
            new DERSequence(new ASN1Encodable[] {new DEROctetString(sha256(rsa.cert().getEncoded())),
                new DEROctetString(sha256(new DERTaggedObject(false, 2, ac.toASN1Structure()).getEncoded()))}),
            new DERSequence(new DEROctetString(sha256(crl.getEncoded()))),
            new DERSequence(new DEROctetString(sha256(org.bouncycastle.util.Arrays.concatenate(
                sts.getAttrType().getEncoded(), sts.getAttrValues().getObjectAt(0).toASN1Primitive()
                .getEncoded("DER")))))});
        // The archive time stamp carries the index as an unsigned attribute of its TSA signer,
        // through tst's second argument.
        Attribute ats = attr("0.4.0.1733.2.4", tst(DATA, new AttributeTable(attr("0.4.0.19122.1.5", index))));
        ASN1EncodableVector unsigned = new ASN1EncodableVector();
        // changed 3 puts a time stamp over DATA where the signature time stamp sts should be.
        unsigned.add(changed == 3 ? attr("1.2.840.113549.1.9.16.2.14", tst(DATA, null)) : sts);
        unsigned.add(ats);
        SignerInformation si = SignerInformation.replaceUnsignedAttributes(first(sd), new AttributeTable(unsigned));
        return new SignedDataWrapper(CMSSignedData.replaceSigners(sd, new SignerInformationStore(si)).getEncoded("DER"));
    }
}
