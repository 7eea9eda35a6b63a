/*
 * Tests ChainBuilder.buildAndValidate on a three-level chain built in memory: an RSA root, an EC
 * CA signed by the root with RSA-PSS, and an EC end certificate. The tests check the result code
 * (1 for a valid chain, 0 when no issuer is found, -1 when a check fails) and the messages,
 * certificates and check events it collects. Each test uses its own CertificateStatusCodes store
 * holding trust anchors, candidate issuers and rejected certificates. The tests also cover looking
 * up issuers by name, key identifier and issuer serial, and validating an attribute certificate.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltato.Pki.CA;
import static seltato.Pki.NOW;
import static seltato.Pki.ROOT;
import static seltato.Pki.ca;
import static seltato.Pki.cert;
import static seltato.Pki.day;

import java.math.BigInteger;
import java.security.KeyPair;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChainBuilderTest
{
    static final String END = "C=DE,O=Org,CN=End";

    /**
     * These are set once by chain() before any test runs, and all tests share them.
     */
    static KeyPair rootKey, caKey, endKey;

    static X509Cert root, ca, end;

    @BeforeAll
    static void chain() throws Exception
    {
        rootKey = Pki.keys("RSA");
        caKey = Pki.keys("EC");
        endKey = Pki.keys("EC");
        // The root is self-signed and valid from day -1000 to day 1000.
        root = cert(ROOT, rootKey.getPublic(), ROOT, rootKey.getPrivate(), "SHA256withRSA", -1000, 1000,
            ca(1, rootKey.getPublic(), rootKey.getPublic()));
        ca = caSignedBy(rootKey, -500, 500);
        // The end certificate has a QC compliance statement, which lets it pass a qualified check.
        // Its authority key identifier matches the CA key.
        end = endCert(-100, b -> {
            b.addExtension(org.bouncycastle.asn1.x509.Extension.qCStatements, false,
                new DERSequence(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)));
            b.addExtension(org.bouncycastle.asn1.x509.Extension.authorityKeyIdentifier, false,
                new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caKey.getPublic()));
        });
    }

    /**
     * Every certificate this makes has the same subject and key as ca. Only its validity days and
     * the key that signs it differ.
     */
    static X509Cert caSignedBy(KeyPair issuer, int from, int to) throws Exception
    {
        return cert(CA, caKey.getPublic(), ROOT, issuer.getPrivate(), "SHA256withRSAandMGF1", from, to,
            ca(0, caKey.getPublic(), issuer.getPublic()));
    }

    /**
     * The end certificate always expires on day 100. The start day and extra extensions are chosen
     * by the caller.
     */
    static X509Cert endCert(int from, Pki.Ext ext) throws Exception
    {
        return cert(END, endKey.getPublic(), CA, caKey.getPrivate(), "SHA256withECDSA", from, 100, ext);
    }

    static CertificateStatusCodes store(X509Cert anchor, X509Cert... certs)
    {
        CertificateStatusCodes store = new CertificateStatusCodes();
        store.addTrustAnchor(anchor);
        store.add(certs);
        return store;
    }

    /**
     * The descriptions vector is thrown away, and neither of the two flags after events is set.
     */
    static int validate(CertificateStatusCodes store, BaseCertificate cert, Date date, boolean qualified,
        Vector<String> messages, Vector<BaseCertificate> certs, Vector<CheckEvent> events)
    {
        return new ChainBuilder(store).buildAndValidate(cert, date, messages, new Vector<>(), certs, events, false,
            false, qualified, null);
    }

    /** Validates and expects -1; returns the messages. */
    static String fails(CertificateStatusCodes store, X509Cert cert, Date date, boolean qualified)
    {
        Vector<String> messages = new Vector<>();
        assertEquals(-1, validate(store, cert, date, qualified, messages, null, new Vector<>()));
        return String.join("\n", messages);
    }

    @Test
    void chainReachesTrustAnchor()
    {
        Vector<String> messages = new Vector<>();
        Vector<Object> descriptions = new Vector<>();
        Vector<BaseCertificate> certs = new Vector<>();
        Vector<CheckEvent> events = new Vector<>();
        int result = new ChainBuilder(store(root, ca)).buildAndValidate(end, NOW, messages, descriptions, certs,
            events, false, false, true, null);
        assertEquals(1, result);
        assertEquals(List.of(end, ca, root), certs);
        assertEquals(List.of(end.toString(), ca.toString(), root.toString()), descriptions);
        assertEquals(List.of(
            "End-entity certificate with subject 'CN=End, O=Org, C=DE', SN=0x" + end.getSerialNumber().toString(16)
                + " verified with the issuer certificate 'CN=CA, O=Org, C=DE'.",
            "CA certificate with subject 'CN=CA, O=Org, C=DE', SN=0x" + ca.getSerialNumber().toString(16)
                + " verified with the issuer certificate 'CN=Root, O=Org, C=DE'."), messages);
        // There are three blocks of event codes, one for each certificate. The end and CA blocks
        // each have ten codes ending in 20, 14. The root block has eight codes ending in 24.
        assertEquals(List.of(1000, 12, 13, 1, 2, 3, 5, 7, 20, 14, 1000, 12, 13, 1, 2, 3, 5, 7, 20, 14, 1000, 12, 13,
            1, 2, 3, 5, 24), events.stream().map(CheckEvent::getCode).collect(Collectors.toList()));
        // In the 28 events, size minus 8 is index 20, the 1000 that opens the root's block. Its
        // argument is the root subject.
        assertEquals("CN=Root, O=Org, C=DE", events.get(events.size() - 8).getArgument());
    }

    @Test
    void unknownIssuerGivesZero()
    {
        Vector<String> messages = new Vector<>();
        // With an empty store the end certificate has no issuer. The result is 0, and null
        // certificate and event vectors are accepted.
        assertEquals(0, validate(new CertificateStatusCodes(), end, NOW, false, messages, null, null));
        assertTrue(messages.get(0).startsWith("No issuer certificate found for End-entity certificate"));
    }

    @Test
    void failedChecksGiveMinusOne() throws Exception
    {
        CertificateStatusCodes store = store(root, ca);
        // Day 101 is one day after the end certificate expires. The CA fails the qualified check
        // because it has no QC statement.
        assertTrue(fails(store, end, day(101), false).contains("was not valid at"));
        assertTrue(fails(store, ca, NOW, true).contains("The certificate is not qualified."));

        X509Cert revokedCa = new X509Cert(ca.getEncoded());
        revokedCa.setRevocation(day(-200), 1);
        // Both the CA revoked on day -200 and the CA that expires on day -150 are reported invalid
        // at day -100, the day the end certificate became valid, not at NOW.
        String expected = "CA certificate'CN=CA, O=Org, C=DE' was not valid at " + day(-100);
        assertTrue(fails(store(root, revokedCa), end, NOW, false).contains(expected));
        assertTrue(fails(store(root, caSignedBy(rootKey, -500, -150)), end, NOW, false).contains(expected));

        // root0 differs from root only in the first argument of ca, 0 instead of 1. That alone
        // makes validation fail with the path length message.
        X509Cert root0 = cert(ROOT, rootKey.getPublic(), ROOT, rootKey.getPrivate(), "SHA256withRSA", -1000, 1000,
            ca(0, rootKey.getPublic(), rootKey.getPublic()));
        assertTrue(fails(store(root0, ca), end, NOW, false).contains("maximum path length"));

        // The key identifier {1, 2, 3} does not match the CA key, so the issuer is refused even
        // though its name matches.
        X509Cert badAki = endCert(-100, b -> b.addExtension(org.bouncycastle.asn1.x509.Extension.authorityKeyIdentifier,
            false, new org.bouncycastle.asn1.x509.AuthorityKeyIdentifier(new byte[] {1, 2, 3})));
        assertTrue(fails(store, badAki, NOW, false).contains("The authority key identifier of End-entity"));

        // The subject and issuer names are the same as end's, but a fresh key signs it, so its
        // signature does not verify with the CA's key.
        X509Cert forged = cert(END, endKey.getPublic(), CA, Pki.keys("EC").getPrivate(), "SHA256withECDSA", -100, 100,
            null);
        assertTrue(fails(store, forged, NOW, false).contains("was not issued by 'CN=CA, O=Org, C=DE'"));

        X509Cert rejected = new X509Cert(end.getEncoded());
        store.reject(rejected);
        assertTrue(fails(store, rejected, NOW, false).endsWith("is rejected."));

        // Here the CA itself is validated. Its critical name constraints extension permits only
        // C=DE,O=Org.
        X509Cert constrained = cert(CA, caKey.getPublic(), ROOT, rootKey.getPrivate(), "SHA256withRSA", -500, 500,
            b -> b.addExtension(org.bouncycastle.asn1.x509.Extension.nameConstraints, true, new NameConstraints(
                new GeneralSubtree[] {new GeneralSubtree(new GeneralName(new X500Name("C=DE,O=Org")))}, null)));
        assertTrue(fails(store, constrained, NOW, false).contains("has name constraints"));
    }

    @Test
    void untrustedSelfSignedCaEndsAtPathLengthTen() throws Exception
    {
        // The certificate is self-signed with cA true, and it sits in the store only as an
        // ordinary certificate, not as an anchor. It keeps finding itself as its own issuer, so
        // the walk must stop at the path length limit. The timeout makes the test fail instead of
        // hanging if that limit does not stop it.
        X509Cert selfCa = cert(ROOT, rootKey.getPublic(), ROOT, rootKey.getPrivate(), "SHA256withRSA", -1000, 1000,
            b -> b.addExtension(org.bouncycastle.asn1.x509.Extension.basicConstraints, true, new BasicConstraints(true)));
        CertificateStatusCodes untrusted = new CertificateStatusCodes();
        untrusted.add(new X509Cert[] {selfCa});
        Vector<String> messages = new Vector<>();
        Vector<CheckEvent> events = new Vector<>();
        assertEquals(-1, assertTimeoutPreemptively(Duration.ofSeconds(10),
            () -> validate(untrusted, selfCa, NOW, false, messages, null, events)));
        assertEquals(6006, events.lastElement().getCode());
        assertEquals("The maximum path length of 10 is exceeded.", messages.lastElement());
    }

    @Test
    void trustIsKeptPerStore() throws Exception
    {
        CertificateStatusCodes store = new CertificateStatusCodes();
        // The trusted root and the issuer root are separate objects decoded from the same bytes,
        // and the chain still validates.
        store.add(new X509Cert[] {new X509Cert(root.getEncoded()), ca});
        store.addTrustAnchor(new X509Cert(root.getEncoded()));
        assertEquals(1, validate(store, end, NOW, false, new Vector<>(), null, null));

        X509Cert rejected = new X509Cert(end.getEncoded());
        // A rejection made in another store does not affect this one.
        new CertificateStatusCodes().reject(rejected);
        assertEquals(1, validate(store, rejected, NOW, false, new Vector<>(), null, null));

        CertificateStatusCodes untrusted = new CertificateStatusCodes();
        untrusted.add(new X509Cert[] {root, ca});
        // Making root an anchor of a new store does not make untrusted trust it.
        store(root);
        fails(untrusted, end, NOW, false);
    }

    @Test
    void findsCertificatesByNameKeyIdAndIssuerSerial() throws Exception
    {
        X509Cert otherCa = caSignedBy(rootKey, -10, 10);
        CertificateStatusCodes store = store(root, ca, otherCa);
        ChainBuilder builder = new ChainBuilder(store);
        // With a null key identifier the CA name alone matches both CA certificates.
        assertEquals(Set.of(ca, otherCa), Set.of(builder.findCertificates(ca.getSubject(), null)));

        byte[] akiValue = new org.bouncycastle.asn1.x509.AuthorityKeyIdentifier(
            new GeneralNames(new GeneralName(new X500Name(ROOT))), otherCa.getSerialNumber()).getEncoded();
        X509Cert holder = endCert(-1, b -> b.addExtension(
            org.bouncycastle.asn1.x509.Extension.authorityKeyIdentifier, false, akiValue));
        AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier) holder.getExtensions(
            new ObjectIdentifier(ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER))[0];
        // The identifier names the root as issuer and gives otherCa's serial number. That selects
        // otherCa alone, even though end's subject is passed as the name.
        assertEquals(List.of(otherCa), List.of(builder.findCertificates(end.getSubject(), aki)));

        X509Cert sameKey = caSignedBy(rootKey, -10, 10);
        // One certificate has the CA name but a fresh key. The other, sameKey, reuses the CA key.
        store.add(new X509Cert[] {cert(CA, Pki.keys("EC").getPublic(), ROOT, rootKey.getPrivate(), "SHA256withRSA",
            -10, 10, null), sameKey});
        // The selector matches subject and key identifier, so the fresh-key certificate is left
        // out. The result is compared as a list in the order the certificates were added.
        assertEquals(List.of(ca, otherCa, sameKey),
            List.of(store.search(new CertSelector(ca.getSubject(), ca.getKeyId()))));
    }

    @Test
    void attributeCertificateChain() throws Exception
    {
        X509v2AttributeCertificateBuilder b = new X509v2AttributeCertificateBuilder(
            new AttributeCertificateHolder(new X509CertificateHolder(end.getEncoded())),
            new AttributeCertificateIssuer(new X500Name(CA)), BigInteger.TEN, day(-10), day(10));
        b.addAttribute(new org.bouncycastle.asn1.ASN1ObjectIdentifier("2.5.4.72"), new DERUTF8String("Notary"));
        AttributeCertificate ac = new AttributeCertificate(
            b.build(Pki.signer("SHA256withECDSA", caKey.getPrivate())).getEncoded());
        assertEquals(end.getSerialNumber(), ac.getHolderSerialNumber());
        Vector<BaseCertificate> certs = new Vector<>();
        Vector<CheckEvent> events = new Vector<>();
        // The chain runs from the attribute certificate through its issuer, the CA, to the root.
        // The first event is 5003, and its argument includes the role.
        assertEquals(1, validate(store(root, ca), ac, NOW, false, new Vector<>(), certs, events));
        assertEquals(List.of(ac, ca, root), certs);
        assertEquals(5003, events.get(0).getCode());
        assertTrue(((String) events.get(0).getArgument()).contains("Notary"));
    }
}
