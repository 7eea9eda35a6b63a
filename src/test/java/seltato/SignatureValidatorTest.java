/*
 * Tests SignatureValidator.validate on CMS signatures (detached, enveloping, with several
 * signers), ZIP containers, enveloped XML signatures and PDF signatures, together with revocation
 * by OCSP or CRL sources, signature and archive time stamps and evidence records. Results are
 * checked by their status and the codes of their events. context builds the SignUnitBase the
 * validator calls back, whose chain store trusts OcspCheckerTest's CA or nothing. pki() must run
 * first, since the signer and the TSA rest on OcspCheckerTest's keys; stamp builds time stamp
 * responses from that TSA at days relative to Pki.NOW.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.tsp.ers.*;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.*;
import org.bouncycastle.util.CollectionStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Validation of signatures through SignatureValidator.validate, and the rules it rests on. */
class SignatureValidatorTest
{
    static final byte[] DATA = CmsSignedDataTest.DATA;

    /**
     * The components are named like RevocationInfo's getters, so the record's accessors implement
     * the interface; a null date marks a certificate as not revoked.
     */
    record Rev(Date getRevocationDate, String getDescription) implements RevocationInfo {}

    /**
     * signer reuses OcspCheckerTest's good certificate and end key; tsa is issued here by the CA
     * with critical time stamping usage.
     */
    static CmsSignedDataTest.Id signer, tsa;

    @BeforeAll
    static void pki() throws Exception
    {
        // Creates the CA, responder and good certificate that signer and tsa are built from.
        OcspCheckerTest.pki();
        X509Cert good = OcspCheckerTest.good;
        signer = new CmsSignedDataTest.Id(OcspCheckerTest.endKey, good, new X509CertificateHolder(good.getEncoded()));
        KeyPair kp = Pki.keys("EC");
        X509Cert c = Pki.cert("CN=TSA", kp.getPublic(), Pki.CA, OcspCheckerTest.caKey.getPrivate(), OcspCheckerTest.ALG,
            -10, 3000, b -> b.addExtension(Extension.extendedKeyUsage, true,
                new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
        tsa = new CmsSignedDataTest.Id(kp, c, new X509CertificateHolder(c.getEncoded()));
    }

    /** The caller's context: CA is trusted, or nothing if untrusted. */
    static SignUnitBase context(boolean trusted)
    {
        // The chain store and the OCSP checker are the hooks that do work; OCSP is reported
        // disabled, the remaining hooks return null, and storeSignature does nothing.
        return new SignUnitBase(0, "test", null, false, false, false, null)
        {
            protected boolean isOcspEnabled()
            {
                return false;
            }

            protected AttributeCertificate[] parseAttributeCertificates(X509Cert x, Connection conn)
            {
                return null;
            }

            protected RevocationResult checkRevocation(BaseCertificate c, boolean q, Connection conn)
            {
                return null;
            }

            public ChainBuilder getCaCertStore(Long sessionId, Connection conn)
            {
                // A fresh store on each call; without a trust anchor no chain can end at a trusted
                // certificate.
                CertificateStatusCodes store = new CertificateStatusCodes();
                if (trusted)
                    store.addTrustAnchor(OcspCheckerTest.ca);
                return new ChainBuilder(store);
            }

            public OcspChecker createOcspRequest(Connection conn)
            {
                return new OcspChecker(new Hashtable<>(), null, 0, 0, null);
            }

            protected long[] computeDigestValues(byte[] key, byte[] signerData, byte[][] certificates, byte[] content,
                boolean remInner, boolean lightVerify)
            {
                return null;
            }

            protected void storeSignature(byte[] signature, byte[] base, long[] digestValues, String result)
            {
            }
        };
    }

    /** Validates with revocation required, through the overload with content digest and CRL source. */
    static ValidationResult validate(SignUnitBase context, byte[] signature, byte[] content, byte[] signatureTimestamp,
        byte[][] evidenceRecords, OcspSource ocsp, CrlSource crl)
    {
        // Only the context, signature, content, signature time stamp, evidence records and the two
        // sources vary; the label and document name are fixed.
        return SignatureValidator.validate(context, signature, null, "label", content, null, null, "doc",
            signatureTimestamp, null, evidenceRecords, 0, ocsp, false, false, crl, 0, null, null, true, null, false,
            null, false, false, false, false, null, null);
    }

    static ValidationResult validate(byte[] signature, byte[] content)
    {
        // A trusted context and no time stamps or sources; the true is the flag the unconfirmed
        // case in tamperedContentOrUntrustedChainIsInvalid passes as false.
        return SignatureValidator.validate(context(true), signature, null, null, content, null, null, null, null,
            null, 0, null, false, false, 0, null, null, true, null, false, false, false, null, null);
    }

    static List<Integer> codes(ValidationResult r)
    {
        // The cast treats the events as ValidationEvent objects and keeps their codes in order,
        // which lets tests check both presence and position.
        return ((List<ValidationEvent>) r.getEvents()).stream().map(ValidationEvent::getCode).toList();
    }

    static TimeStampResponse stamp(TimeStampRequest request, int day) throws Exception
    {
        return stamp(request, day, null);
    }

    /** The time stamp authority's response at Pki.NOW + day, with its certificate and the unsigned attributes. */
    static TimeStampResponse stamp(TimeStampRequest request, int day, AttributeTable unsigned) throws Exception
    {
        // The SHA-1 calculator serves the token's certificate identifier and the policy identifier
        // is passed as given; unsigned holds attributes put into the token, such as the archive
        // test's hash index.
        TimeStampTokenGenerator g = new TimeStampTokenGenerator(CmsSignedDataTest.gen(tsa, "SHA256withECDSA",
            null, unsigned), new JcaDigestCalculatorProviderBuilder().build().get(
                new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), new ASN1ObjectIdentifier("1.2.3.4"));
        g.addCertificates(new CollectionStore<>(List.of(tsa.holder())));
        // The serial is day + 9, so 9 for day 0 and 11 for day 2, and the token time is Pki.NOW
        // plus that many days.
        return new TimeStampResponseGenerator(g, TSPAlgorithms.ALLOWED).generate(request, BigInteger.valueOf(day + 9),
            Pki.day(day));
    }

    static TimeStampRequestGenerator request()
    {
        TimeStampRequestGenerator g = new TimeStampRequestGenerator();
        // Asks the TSA to include its certificate in the token.
        g.setCertReq(true);
        return g;
    }

    static byte[] tst(byte[] data) throws Exception
    {
        return stamp(request().generate(TSPAlgorithms.SHA256, CmsSignedDataTest.sha256(data)), 0).getTimeStampToken()
            .getEncoded();
    }

    /** A CMS signature by signer with SHA-256, then one by signer with each other algorithm given. */
    static byte[] cms(byte[] data, boolean enveloping, String... more) throws Exception
    {
        // The first signer always uses SHA256withECDSA; each further algorithm adds another signer
        // info with the same key and certificate.
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSignerInfoGenerator(CmsSignedDataTest.gen(signer, "SHA256withECDSA", null, null));
        for (String alg : more)
            g.addSignerInfoGenerator(CmsSignedDataTest.gen(signer, alg, null, null));
        g.addCertificate(signer.holder());
        return g.generate(new CMSProcessableByteArray(data), enveloping).getEncoded();
    }

    static byte[] cms(boolean enveloping) throws Exception
    {
        return cms(DATA, enveloping);
    }

    @Test
    void validatesCmsDetachedAndEnveloping() throws Exception
    {
        ValidationResult detached = validate(cms(false), DATA);
        assertEquals(1, detached.getStatus(), detached.getMessages().toString());
        // All of these codes must appear; in the event text 32 reads 30 for the detached CMS and
        // 31 below for the enveloping one.
        assertTrue(codes(detached).containsAll(List.of(3000, 2006, 4001, 2000, 2004)), codes(detached).toString());
        assertTrue(detached.getEvents().toString().contains("32: 30"));
        // Enveloping needs no content, since the CMS carries it.
        ValidationResult enveloping = validate(cms(true), null);
        assertEquals(1, enveloping.getStatus());
        assertTrue(enveloping.getEvents().toString().contains("32: 31"));
        // The 1 after the two false flags differs from the 0 the shorter overload passes and makes
        // the events report the second signer's SHA-384.
        ValidationResult second = SignatureValidator.validate(context(true), cms(DATA, false, "SHA384withECDSA"), null,
            null, DATA, null, null, null, null, null, 0, null, false, false, 1, null, null, true, null, false, false,
            false, null, null);
        assertTrue(second.getEvents().toString().contains("1015: SHA-384"), second.getEvents().toString());
    }

    @Test
    void tamperedContentOrUntrustedChainIsInvalid() throws Exception
    {
        // Detached with other content gives status 2, while enveloping given other content as well
        // gives -4 with 6021.
        assertEquals(2, validate(cms(false), "other content".getBytes()).getStatus());
        ValidationResult modified = validate(cms(true), "other content".getBytes());
        assertEquals(-4, modified.getStatus());
        assertTrue(codes(modified).contains(6021));
        // An intact signature under an untrusted context also gives status 2 when revocation is
        // required.
        assertEquals(2, validate(context(false), cms(false), DATA, null, null, null, null).getStatus());
        // revocation not required and not confirmed: valid, summary 6022
        ValidationResult unconfirmed = SignatureValidator.validate(context(false), cms(false), null, null, DATA, null,
            null, null, null, null, 0, null, false, false, 0, null, null, false, null, false, false, false, null, null);
        assertEquals(3, unconfirmed.getStatus());
        assertEquals(6022, codes(unconfirmed).get(2));
    }

    @Test
    void revocationByOcspOrCrlSource() throws Exception
    {
        // One CMS is reused for both statuses; the OCSP source answers only for the good
        // certificate's encoding.
        byte[] cms = cms(false);
        X509Cert good = OcspCheckerTest.good;
        for (CertificateStatus status : new CertificateStatus[] {CertificateStatus.GOOD,
            new RevokedStatus(Pki.day(-100), 1)})
        {
            byte[] response = OcspCheckerTest.response(good.getSerialNumber(), status, new Date(), null,
                OcspCheckerTest.responder, OcspCheckerTest.responderKey, null).getEncoded();
            ValidationResult r = validate(context(true), cms, DATA, null, null,
                cert -> java.util.Arrays.equals(cert, good.getEncoded()) ? response : null, null);
            // Good gives status 1 and revoked 7, and in both cases the validator keeps the
            // response it used.
            assertEquals(status == CertificateStatus.GOOD ? 1 : 7, r.getStatus());
            assertNotNull(r.getSignerOcspResponse());
            // the same response embedded in the signature, for a source that has none
            CMSSignedDataGenerator g = new CMSSignedDataGenerator();
            g.addSignerInfoGenerator(CmsSignedDataTest.gen(signer, "SHA256withECDSA", null, null));
            g.addCertificate(signer.holder());
            // The same response is embedded as other revocation info while the source returns null
            // for every certificate, and the status must match the source case.
            g.addOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response, OCSPResponse.getInstance(response));
            byte[] embedded = g.generate(new CMSProcessableByteArray(DATA), false).getEncoded();
            assertEquals(r.getStatus(), validate(context(true), embedded, DATA, null, null, cert -> null, null)
                .getStatus());
        }
        // A CRL answer with a null date expects status 1 with 4004; one revoked 100 days back
        // expects 7 with 6026.
        for (Date revoked : new Date[] {null, Pki.day(-100)})
        {
            ValidationResult r = validate(context(true), cms, DATA, null, null, null, cert -> new Rev(revoked, "CRL"));
            assertEquals(revoked == null ? 1 : 7, r.getStatus());
            assertTrue(codes(r).contains(revoked == null ? 4004 : 6026));
        }
    }

    @Test
    void signerRevokedUnderSubCaStaysRevokedAndHeadsTheLog() throws Exception
    {
        KeyPair k = Pki.keys("EC");
        X509Cert sub = Pki.cert("CN=Sub", k.getPublic(), Pki.CA, OcspCheckerTest.caKey.getPrivate(),
            OcspCheckerTest.ALG, -10, 3000, Pki.ca(0, k.getPublic(), OcspCheckerTest.caKey.getPublic()));
        X509Cert end = Pki.cert("CN=End", signer.kp().getPublic(), "CN=Sub", k.getPrivate(), OcspCheckerTest.ALG,
            -10, 3000, null);
        X509CertificateHolder h = new X509CertificateHolder(end.getEncoded());
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSignerInfoGenerator(CmsSignedDataTest.gen(new CmsSignedDataTest.Id(signer.kp(), end, h),
            "SHA256withECDSA", null, null));
        // Both certificates go into the CMS so the chain can be built up to the trusted CA.
        g.addCertificates(new CollectionStore<>(List.of(h, new X509CertificateHolder(sub.getEncoded()))));
        byte[] cms = g.generate(new CMSProcessableByteArray(DATA), false).getEncoded();
        // A good OCSP answer that is about the sub-CA and no other certificate.
        byte[] subGood = OcspCheckerTest.response(sub.getSerialNumber(), CertificateStatus.GOOD, new Date(), null,
            OcspCheckerTest.responder, OcspCheckerTest.responderKey, null).getEncoded();
        // the sub CA's CRL lists the signer; for the sub CA the root's CRL lists nothing or its responder says good
        for (OcspSource ocsp : new OcspSource[] {null, c -> java.util.Arrays.equals(c, sub.getEncoded()) ? subGood
            : null})
        {
            // The CRL source reports the end certificate revoked 100 days back and every other
            // certificate not revoked.
            List<Integer> codes = codes(validate(context(true), cms, DATA, null, null, ocsp,
                c -> new Rev(java.util.Arrays.equals(c, end.getEncoded()) ? Pki.day(-100) : null, "CRL")));
            // With or without the OCSP source the first five codes are the same, 6026 among them;
            // only the choice between 4004 and 4000 follows the source.
            assertEquals(List.of(3000, 2006, 6025, 14, 6026), codes.subList(0, 5), codes.toString());
            assertTrue(codes.contains(ocsp == null ? 4004 : 4000));
        }
    }

    @Test
    void signatureTimeStampMustCoverTheSignature() throws Exception
    {
        byte[] cms = cms(false);
        // A stamp over the CMS bytes is accepted with 4002; a stamp over DATA instead gives status
        // 2 with 6020.
        ValidationResult stamped = validate(context(true), cms, DATA, tst(cms), null, null, null);
        assertEquals(1, stamped.getStatus());
        assertTrue(codes(stamped).contains(4002));
        ValidationResult wrong = validate(context(true), cms, DATA, tst(DATA), null, null, null);
        assertEquals(2, wrong.getStatus());
        assertTrue(codes(wrong).contains(6020));
    }

    @Test
    void archiveTimeStampCoversTheSignature() throws Exception
    {
        // DATA is reattached to the detached CMS so the signer info can be re-encoded with new
        // unsigned attributes.
        CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(DATA), cms(false));
        // The hash index attribute: a SHA-256 algorithm identifier, a sequence with the hash of
        // the signer certificate, then two empty sequences.
        AttributeTable index = new AttributeTable(CmsSignedDataTest.attr("0.4.0.19122.1.5", new DERSequence(
            new ASN1Encodable[] {new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
                new DERSequence(new DEROctetString(CmsSignedDataTest.sha256(signer.cert().getEncoded()))),
                new DERSequence(), new DERSequence()})));
        byte[] cms = null;
        byte[] archived = DATA;
        // the first round's time stamp only places the hash index, whose encoding the archived data ends with
        for (int round = 0; round < 2; round++)
        {
            // Each round stamps the SHA-256 of the current archived bytes; round two stamps the
            // bytes generateSignature derives from the CMS carrying round one's stamp, so the
            // final stamp covers them.
            ASN1Encodable ats = stamp(request().generate(TSPAlgorithms.SHA256, CmsSignedDataTest.sha256(archived)),
                0, index).getTimeStampToken().toCMSSignedData().toASN1Structure();
            SignerInformation si = SignerInformation.replaceUnsignedAttributes(CmsSignedDataTest.first(sd),
                new AttributeTable(CmsSignedDataTest.attr("0.4.0.1733.2.4", ats)));
            cms = CMSSignedData.replaceSigners(sd, new SignerInformationStore(si)).getEncoded("DER");
            archived = new SignedDataWrapper(cms).generateSignature(0, DATA, 0);
        }
        // No signature time stamp and no sources are passed, so 4010 must come from the archive
        // time stamp inside the CMS.
        List<Integer> codes = codes(validate(context(true), cms, DATA, null, null, null, null));
        assertTrue(codes.contains(4010), codes.toString());
    }

    static byte[] zip(byte[] signature, byte[] content, String... extra) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out))
        {
            zip.setLevel(0); // the data lie uncompressed in the ZIP
            // The mimetype entry comes first and names the container type.
            zip.putNextEntry(new ZipEntry("mimetype"));
            zip.write("application/vnd.etsi.asic-s+zip".getBytes());
            zip.putNextEntry(new ZipEntry("doc.txt"));
            zip.write(content);
            // Extra names become empty entries that the signature does not cover.
            for (String name : extra)
                zip.putNextEntry(new ZipEntry(name));
            // The signature entry is written last, under META-INF.
            zip.putNextEntry(new ZipEntry("META-INF/signature.p7s"));
            zip.write(signature);
        }
        return out.toByteArray();
    }

    @Test
    void validatesZipContainer() throws Exception
    {
        assertEquals(1, validate(zip(cms(false), DATA), null).getStatus());
        // An extra unsigned entry leaves status 1 but adds 5011.
        ValidationResult incomplete = validate(zip(cms(false), DATA, "unsigned.txt"), null);
        assertEquals(1, incomplete.getStatus());
        assertTrue(codes(incomplete).contains(5011));
        assertEquals(2, validate(zip(cms(false), "other content".getBytes()), null).getStatus());
        byte[] pdf = "%PDF-1.7\n".getBytes();
        // Content that starts like a PDF is still validated as the ZIP's signed document.
        assertEquals(1, validate(zip(cms(pdf, false), pdf), null).getStatus());
    }

    /** An enveloped XML signature over the document and, by its Id (URI="#i"), over its item. */
    static byte[] xml(KeyPair kp, X509Cert cert) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The DOM XML signature API needs a namespace-aware document.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(
            new StringReader("<doc><item Id=\"i\">text</item></doc>")));
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        // An empty URI with the enveloped transform signs the whole document except the Signature
        // element itself.
        Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
            List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
            (C14NMethodParameterSpec) null), f.newSignatureMethod(SignatureMethod.ECDSA_SHA256, null),
            List.of(ref, f.newReference("#i", f.newDigestMethod(DigestMethod.SHA256, null))));
        KeyInfoFactory kif = f.getKeyInfoFactory();
        X509Certificate jdk = (X509Certificate) SignUnitTest.jdk(cert);
        DOMSignContext context = new DOMSignContext(kp.getPrivate(), doc.getDocumentElement());
        // The document element's first child is item, whose Id attribute is declared an ID so that
        // #i resolves.
        context.setIdAttributeNS((org.w3c.dom.Element) doc.getDocumentElement().getFirstChild(), null, "Id");
        // The Signature element goes into the document element, the parent given to
        // DOMSignContext, with the certificate in its KeyInfo.
        f.newXMLSignature(si, kif.newKeyInfo(List.of(kif.newX509Data(List.of(jdk))))).sign(context);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    @Test
    void validatesXmlSignature() throws Exception
    {
        byte[] xml = xml(signer.kp(), signer.cert());
        ValidationResult r = validate(xml, null);
        assertEquals(1, r.getStatus(), r.getMessages().toString());
        // The events include 36 for 32, the XML byte count after 1008 and the digest algorithm.
        assertTrue(r.getEvents().toString().contains("32: 36, 1008: " + xml.length + ", 1015: SHA-256"));
        // Changing one character of the item's text breaks the digests of both references, so
        // status 2.
        byte[] tampered = new String(xml).replace(">text<", ">texT<").getBytes();
        assertEquals(2, validate(tampered, null).getStatus());
    }

    @Test
    void validatesPdfSignature() throws Exception
    {
        // A PDF built by PdfSignatureTest but signed by this class's signer with a detached CMS.
        byte[] pdf = PdfSignatureTest.pdf("", data -> cms(data, false), "<< /FT /Sig /V 5 0 R >>",
            "<< /Type /Sig /SubFilter /adbe.pkcs7.detached /Name (Alice) " + PdfSignatureTest.SIG + " >>");
        ValidationResult r = validate(pdf, null);
        assertEquals(1, r.getStatus(), r.getMessages().toString());
        assertTrue(r.getEvents().toString().contains("32: 34"));
        assertTrue(r.getEvents().toString().contains("1020: Alice"));
        assertEquals(2, validate(PdfSignatureTest.tamper(pdf), null).getStatus());
        // Passing separate content together with a PDF gives status -4.
        assertEquals(-4, validate(pdf, DATA).getStatus());
        // An incremental update after the signed revision adds 5009.
        assertTrue(codes(validate(PdfSignatureTest.updated(pdf), null)).contains(5009));
    }

    @Test
    void evidenceRecordsOverTheSignature() throws Exception
    {
        byte[] cms = cms(false);
        DigestCalculator sha256 = new JcaDigestCalculatorProviderBuilder().build().get(
            new AlgorithmIdentifier(org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256));
        // Three data objects go into one archive time stamp, so the records generated from it
        // differ in which data each contains.
        ERSArchiveTimeStampGenerator g = new ERSArchiveTimeStampGenerator(sha256);
        g.addData(new ERSByteData(cms));
        g.addData(new ERSByteData("other".getBytes()));
        g.addData(new ERSByteData("third".getBytes()));
        List<ERSEvidenceRecord> ers = new ERSEvidenceRecordGenerator(new JcaDigestCalculatorProviderBuilder().build())
            .generate(g.generateArchiveTimeStamps(stamp(g.generateTimeStampRequest(request()), 0)));
        for (ERSEvidenceRecord er : ers)
        {
            boolean ofCms = er.isContaining(new ERSByteData(cms), new Date());
            // Each record's time stamp is renewed at day 1; the record holding the CMS also gets a
            // hash renewal over the CMS at day 2.
            er = er.renewTimeStamp(stamp(er.generateTimeStampRenewalRequest(request()), 1));
            if (ofCms)
                er = er.renewHash(sha256, new ERSByteData(cms), stamp(er.generateHashRenewalRequest(sha256,
                    new ERSByteData(cms), request()), 2));
            ValidationResult r = validate(context(true), cms, DATA, null, new byte[][] {er.getEncoded()}, null, null);
            // The record over the CMS yields 4005 with Pki.NOW, and any other record yields 6028
            // instead.
            assertEquals(ofCms, r.getEvents().toString().contains("4005: " + Pki.NOW), r.getEvents().toString());
            assertEquals(!ofCms, codes(r).contains(6028));
        }
    }
}
