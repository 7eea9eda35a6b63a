/*
 * Builds small signed PDFs in memory and checks that PdfDocument finds their signature fields and
 * that PdfSignature verifies each subfilter, reads entries, dates and coverage, and assigns DSS
 * OCSP responses. pdf() lays out the objects with an xref table, then for each SIG placeholder
 * writes the byte ranges and the hex contents that a Sign callback makes over the bytes outside
 * the contents. keys() must run before the helpers, because it copies CmsSignedDataTest's RSA
 * identity and creates the root and the time stamp authority they sign with. tamper and updated
 * derive altered files from an already signed one.
 */
package seltato;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** PDF signatures: found by PdfDocument, verified by PdfSignature for each subfilter, their details. */
class PdfSignatureTest
{
    /** A signature dictionary's placeholder for the byte ranges and the contents. */
    static final String SIG = "/Reason (Test) /ByteRange [0000000000 0000000000 0000000000 0000000000] /Contents <"
        + "0".repeat(12000) + ">";

    /**
     * Gets the bytes covered by the byte ranges, that is the whole file without the contents gap,
     * and returns the raw signature to be written there as hex.
     */
    interface Sign
    {
        byte[] apply(byte[] signed) throws Exception;
    }

    /**
     * Kept so that ocsp() can sign responses with the root's private key.
     */
    static KeyPair rootKeys;

    /**
     * Self-signed, since subject and issuer are both Pki.ROOT; it issues the TSA certificate.
     */
    static X509Cert root;

    /**
     * rsa is taken over from CmsSignedDataTest, while tsa is issued here by the root and carries
     * the critical time stamping extended key usage.
     */
    static CmsSignedDataTest.Id rsa, tsa;

    @BeforeAll
    static void keys() throws Exception
    {
        // Runs first so that CmsSignedDataTest.rsa is set before it is copied on the next line.
        CmsSignedDataTest.keys();
        rsa = CmsSignedDataTest.rsa;
        rootKeys = Pki.keys("RSA");
        // Valid from 10 days before to 3000 days after Pki.NOW; pathLen 0 lets the root issue end
        // certificates but no further CAs.
        root = Pki.cert(Pki.ROOT, rootKeys.getPublic(), Pki.ROOT, rootKeys.getPrivate(), "SHA256withRSA", -10, 3000,
            Pki.ca(0, rootKeys.getPublic(), rootKeys.getPublic()));
        KeyPair kp = Pki.keys("RSA");
        X509Cert c = Pki.cert("CN=TSA", kp.getPublic(), Pki.ROOT, rootKeys.getPrivate(), "SHA256withRSA", -10, 3000,
            b -> b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)));
        tsa = new CmsSignedDataTest.Id(kp, c, new X509CertificateHolder(c.getEncoded()));
    }

    /**
     * A PDF: catalog 1 (form field 4, and the entries given), pages 2, page 3, then the objects given as 4, 5...
     * Each SIG in them gets its byte ranges and the contents that sign makes over them, in file order.
     */
    static byte[] pdf(String catalog, Sign sign, String... objects) throws Exception
    {
        // Objects 1 to 3 are fixed, so the first object a caller gives is number 4, the one the
        // AcroForm's Fields array refers to.
        List<String> all = new ArrayList<>(List.of("<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] >> "
            + catalog + " >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>", "<< /Type /Page /Parent 2 0 R >>"));
        all.addAll(List.of(objects));
        StringBuilder b = new StringBuilder("%PDF-1.7\n");
        // The subsection also counts the free object 0: two caller objects make all hold 5 and the
        // header read "0 6", matching the trailer's Size.
        StringBuilder xref = new StringBuilder("xref\n0 " + (all.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < all.size(); i++)
        {
            // The offset is taken before the object is appended, so it points at its "N 0 obj"
            // line; the format gives the fixed 20-byte entry of 10 digits, generation, type and
            // line end.
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(all.get(i)).append("\nendobj\n");
        }
        // startxref must point at the xref keyword, which follows the last object.
        int start = b.length();
        b.append(xref).append("trailer\n<< /Size " + (all.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start
            + "\n%%EOF\n");
        String s = b.toString();
        // ISO-8859-1 maps each char to exactly one byte, so every index found in s is also the
        // byte offset in pdf.
        byte[] pdf = s.getBytes(ISO_8859_1);
        // Placeholders are filled in file order, and each range is signed only after the earlier
        // contents were written into pdf, so a later signature covers the earlier signatures' hex.
        for (int at = s.indexOf("/ByteRange ["); at >= 0; at = s.indexOf("/ByteRange [", at + 1))
        {
            // c1 is the offset of the '<' that opens the contents and c2 the offset just past the
            // matching '>', so the gap holds both brackets and the 12000 digits.
            int c1 = s.indexOf('<', at), c2 = s.indexOf('>', c1) + 1;
            // The ranges cover the first c1 bytes and everything from c2 to the end; padding to 10
            // digits keeps the placeholder's length, so no offset moves. Example: c1 = 1000 gives
            // c2 = 13002, and a 14000-byte file gets "0 1000 13002 998".
            byte[] range = String.format("%010d %010d %010d %010d", 0, c1, c2, pdf.length - c2).getBytes(ISO_8859_1);
            // at + 12 skips the 12 characters of "/ByteRange [" to reach the first placeholder
            // digit.
            System.arraycopy(range, 0, pdf, at + 12, range.length);
            // The signed bytes are the file minus the gap, so their length is pdf.length - (c2 -
            // c1).
            byte[] signed = new byte[pdf.length - c2 + c1];
            System.arraycopy(pdf, 0, signed, 0, c1);
            System.arraycopy(pdf, c2, signed, c1, pdf.length - c2);
            byte[] hex = Hex.toHex(sign.apply(signed)).getBytes(ISO_8859_1);
            // Written right after '<'; a signature shorter than the 12000 digits leaves the
            // trailing zeros as padding, so its hex must fit in them.
            System.arraycopy(hex, 0, pdf, c1 + 1, hex.length);
        }
        return pdf;
    }

    static String stream(byte[] data)
    {
        // Length counts the raw bytes, which pass through ISO-8859-1 unchanged.
        return "<< /Length " + data.length + " >>\nstream\n" + new String(data, ISO_8859_1) + "\nendstream";
    }

    /** A CMS signature by rsa over the data, detached or with the data inside. */
    static byte[] cms(byte[] data, boolean encapsulate) throws Exception
    {
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        // The signer's certificate goes into the CMS so that a verifier can find it there.
        g.addSignerInfoGenerator(CmsSignedDataTest.gen(rsa, "SHA256withRSA", null, null));
        g.addCertificate(rsa.holder());
        return g.generate(new CMSProcessableByteArray(data), encapsulate).getEncoded();
    }

    /** A time stamp token by tsa over the data, with the TSA's certificate. */
    static byte[] tst(byte[] data) throws Exception
    {
        // The SHA-1 calculator is the one TimeStampTokenGenerator uses for the certificate
        // identifier in the token; the policy identifier is passed as given.
        TimeStampTokenGenerator g = new TimeStampTokenGenerator(CmsSignedDataTest.gen(tsa, "SHA256withRSA", null, null),
            new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), new ASN1ObjectIdentifier("1.2"));
        g.addCertificates(new CollectionStore<>(List.of(tsa.holder())));
        TimeStampRequestGenerator r = new TimeStampRequestGenerator();
        // Asks for the TSA certificate to be put into the token, so the verifier can take the
        // signer certificate from it.
        r.setCertReq(true);
        // The request carries the SHA-256 hash of the data; the token gets serial 1 and the time
        // Pki.NOW.
        return g.generate(r.generate(TSPAlgorithms.SHA256, CmsSignedDataTest.sha256(data)), BigInteger.ONE, Pki.NOW)
            .getEncoded();
    }

    static byte[] tamper(byte[] pdf)
    {
        // Replaces the Reason value with one of the same length inside the signed range, so every
        // offset and byte range stays valid and only the digest no longer matches.
        return new String(pdf, ISO_8859_1).replace("(Test)", "(Best)").getBytes(ISO_8859_1);
    }

    /** The PDF with an incremental update without objects after the signed revision. */
    static byte[] updated(byte[] pdf)
    {
        String s = new String(pdf, ISO_8859_1);
        // The last startxref offset: +10 skips the 9 letters of "startxref" and its line end, and
        // trim removes the line end before %%EOF. The new trailer chains back to it by /Prev.
        String prev = s.substring(s.lastIndexOf("startxref") + 10, s.lastIndexOf("%%EOF")).trim();
        // The new section lists only the free object 0, so no object changes; its startxref is
        // pdf.length, the offset where the appended xref keyword begins.
        return (s + "xref\n0 1\n0000000000 65535 f \ntrailer\n<< /Size 6 /Root 1 0 R /Prev " + prev
            + " >>\nstartxref\n" + pdf.length + "\n%%EOF\n").getBytes(ISO_8859_1);
    }

    /**
     * Fails the test unless PdfDocument finds exactly one signature.
     */
    static PdfSignature only(byte[] pdf) throws Exception
    {
        PdfSignature[] sigs = new PdfDocument(pdf).getSignatures();
        assertEquals(1, sigs.length);
        return sigs[0];
    }

    static boolean verify(byte[] pdf) throws Exception
    {
        return only(pdf).verify(null, null, false, new Vector<>());
    }

    @Test
    void verifiesDetachedSignatureAndReadsItsDetails() throws Exception
    {
        // One-element array so the lambda can record the bytes it was given, later compared with
        // getSignedData.
        byte[][] signed = new byte[1][];
        // Name is a literal string and Location a hex string, so getEntryText is exercised on both
        // string forms.
        byte[] pdf = pdf("", data -> cms(signed[0] = data, false), "<< /FT /Sig /V 5 0 R >>",
            "<< /Type /Sig /SubFilter /adbe.pkcs7.detached /Name (Alice) /Location <4265726C696E> "
                + "/M (D:20231114231320+01'00') " + SIG + " >>");
        PdfSignature sig = only(pdf);
        assertTrue(sig.verify(null, null, false, new Vector<>()));
        assertEquals(rsa.cert(), sig.getSignerCertificate());
        assertEquals("Alice", sig.getEntryText("Name", null));
        assertEquals("Berlin", sig.getEntryText("Location", "UTF-8"));
        assertEquals("Berlin", new PdfDocument(pdf).getSignerLocation(0));
        assertEquals("Test", sig.getEntryText("Reason", null));
        assertEquals(Pki.NOW, sig.getSignDate());
        assertArrayEquals(signed[0], sig.getSignedData());
        // The signed range reaches the end of a file with a single revision, hence whole document
        // and version 1.
        assertTrue(sig.isWholeDocument());
        assertEquals(1, sig.getVersion());
    }

    @Test
    void failsOnChangedBytesAndTellsUncoveredUpdates() throws Exception
    {
        // A signature dictionary without Type and SubFilter is still expected to verify with a
        // detached CMS.
        byte[] pdf = pdf("", data -> cms(data, false), "<< /FT /Sig /V 5 0 R >>", "<< " + SIG + " >>");
        assertTrue(verify(pdf));
        assertFalse(verify(tamper(pdf)));

        // After the appended revision the signature still verifies but no longer covers the whole
        // file, and getVersion reports 2.
        PdfSignature sig = only(updated(pdf));
        assertTrue(sig.verify(null, null, false, new Vector<>()));
        assertFalse(sig.isWholeDocument());
        assertEquals(2, sig.getVersion());
    }

    @Test
    void verifiesEachOtherSubfilter() throws Exception
    {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        Signature rsaSha1 = Signature.getInstance("SHA1withRSA");
        String cert = "/Cert <" + Hex.toHex(rsa.cert().getEncoded()) + "> ";
        // Each case pairs a subfilter with how its Contents are made: an encapsulated CMS over the
        // SHA-1 digest of the ranges, a time stamp token over the ranges, or a DER octet string
        // holding a raw SHA1withRSA signature.
        Object[][] cases = {
            {"adbe.pkcs7.sha1", (Sign) data -> cms(sha1.digest(data), true)},
            {"ETSI.RFC3161", (Sign) data -> tst(data)},
            {"adbe.x509.rsa_sha1", (Sign) data -> {
                // The Signature object is shared by the lambda, so it is initialised again each
                // time it signs.
                rsaSha1.initSign(rsa.kp().getPrivate());
                rsaSha1.update(data);
                return new DEROctetString(rsaSha1.sign()).getEncoded();
            }}};
        for (Object[] c : cases)
        {
            byte[] pdf = pdf("", (Sign) c[1], "<< /FT /Sig /V 5 0 R >>",
                "<< /SubFilter /" + c[0] + " " + (c[0].toString().contains("x509") ? cert : "") + SIG + " >>");
            PdfDocument doc = new PdfDocument(pdf);
            assertNull(doc.getSignerLocation(0), c[0].toString());
            if (c[0].toString().contains("x509"))
                assertArrayEquals(new String[3], new String[] {doc.getSignatureProfile(0), doc.getCommitmentType(0),
                    doc.getSignerRole(0)});
            assertTrue(verify(pdf), c[0].toString());
            assertFalse(verify(tamper(pdf)), c[0].toString());
            // A time stamp token is signed by the TSA, so for ETSI.RFC3161 the signer certificate
            // is the TSA's.
            assertEquals(c[0].toString().equals("ETSI.RFC3161") ? tsa.cert() : rsa.cert(),
                only(pdf).getSignerCertificate());
        }
    }

    /** A good OCSP response about the serial number of a certificate of the issuer. */
    static byte[] ocsp(BigInteger serial, X509Cert issuer) throws Exception
    {
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(new X500Name("CN=Responder")));
        // The certificate ID binds the serial to SHA-1 hashes of the issuer certificate's name and
        // key, so it matches only a certificate with that serial from that issuer.
        b.addResponse(new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
            new X509CertificateHolder(issuer.getEncoded()), serial), CertificateStatus.GOOD);
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
            b.build(Pki.signer("SHA256withRSA", rootKeys.getPrivate()), null, Pki.NOW)).getEncoded();
    }

    @Test
    void assignsDssOcspResponsesByCertificateSerialAndIssuer() throws Exception
    {
        // forTsa names the TSA certificate's serial with its real issuer, root; otherIssuer names
        // the rsa certificate's serial, also with root as issuer.
        byte[] forTsa = ocsp(tsa.cert().getSerialNumber(), root);
        byte[] otherIssuer = ocsp(rsa.cert().getSerialNumber(), root);
        // The DSS lists the TSA certificate as object 6 and the two responses as objects 7 and 8.
        PdfSignature sig = only(pdf("/DSS << /Certs [6 0 R] /OCSPs [7 0 R 8 0 R] >>", data -> cms(data, false),
            "<< /FT /Sig /V 5 0 R >>", "<< " + SIG + " >>", stream(tsa.cert().getEncoded()), stream(forTsa),
            stream(otherIssuer)));
        // The response for the TSA certificate is found by serial and issuer; for the rsa
        // certificate none matches and null is returned.
        assertArrayEquals(forTsa, sig.filterData(tsa.cert().getEncoded(), 0));
        assertNull(sig.filterData(rsa.cert().getEncoded(), 0));
    }

    @Test
    void findsSignaturesInFieldKidsOrderedBySignDate() throws Exception
    {
        // Field 4 has kids 5 and 7, and 7 has kids 8 and 10, so the signature values 6, 9 and 11
        // sit at two depths of the field tree.
        byte[] pdf = pdf("", data -> cms(data, false), "<< /FT /Sig /Kids [5 0 R 7 0 R] >>", "<< /V 6 0 R >>",
            "<< /Name (late) /M (D:20240101) " + SIG + " >>", "<< /Kids [8 0 R 10 0 R] >>", "<< /V 9 0 R >>",
            "<< /Name (undated) " + SIG + " >>", "<< /V 11 0 R >>", "<< /Name (early) /M (D:2023) " + SIG + " >>");
        PdfSignature[] sigs = new PdfDocument(pdf).getSignatures();
        // The undated signature comes first, then the dated ones earliest first, including one
        // whose M gives only a year.
        assertEquals("undated early late", sigs[0].getEntryText("Name", null) + " "
            + sigs[1].getEntryText("Name", null) + " " + sigs[2].getEntryText("Name", null));
    }

    @Test
    void timeStampTokenChecksItsTimeAndTheAuthorityChain() throws Exception
    {
        byte[] data = "data".getBytes(ISO_8859_1);
        byte[] token = tst(data);
        // With the root in the chain builder's store the token verifies; with an empty
        // CertificateStatusCodes the TSA's chain cannot be built and verification fails.
        assertTrue(new TimeStampToken(new ByteArrayInputStream(token)).verify(data, null, Pki.NOW,
            new ChainBuilder(ChainBuilderTest.store(root)), null, null, null, null, 60L, false, false));
        assertFalse(new TimeStampToken(new ByteArrayInputStream(token)).verify(data, null, Pki.NOW,
            new ChainBuilder(new CertificateStatusCodes()), null, null, null, null, 60L, false, false));
        // Given the data's hash instead of the data, a time one day before Pki.NOW and no chain
        // builder, verification is expected to fail.
        assertFalse(new TimeStampToken(new ByteArrayInputStream(token)).verify(null, CmsSignedDataTest.sha256(data),
            Pki.day(-1), null, null, null, null, null, 60L, true, false));
    }
}
