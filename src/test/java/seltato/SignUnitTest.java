/*
 * Tests signing through SecSignerSignUnit: pki() writes a PKCS#12 key store with EC, RSA and
 * brainpool keys certified by OcspCheckerTest's CA, starts a local OCSP responder for the signer
 * and revoked certificates, and activates a SecSignerUnit factory that supplies the CA
 * certificate. That static state must exist before any test runs, and stop() shuts the responder
 * down afterwards. The tests check the produced CMS with BouncyCastle, the revocation results,
 * refusals for revoked, unchained or inactive cases, and a listener veto.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltato.OcspCheckerTest.ALG;
import static seltato.OcspCheckerTest.caKey;
import static seltato.Pki.CA;

import java.beans.PropertyVetoException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Signing through SecSignerSignUnit made by a SecSignerUnit, with the chain and OCSP checks of the signer. */
class SignUnitTest
{
    /**
     * Protects both the key store file and each key entry.
     */
    static final char[] PW = "secret".toCharArray();

    static final byte[] CONTENT = "content to sign".getBytes();

    @TempDir
    static Path dir;

    /**
     * signer and revoked carry an OCSP access URL; stranger is issued under another CA's name and
     * key and has none.
     */
    static X509Cert signer, revoked, stranger;

    /**
     * Activated once in pki() and shared by every unit the tests build.
     */
    static SecSignerUnit factory;

    /** The test's attribute certificate source: no attribute certificates, direct connections. */
    static final AttributeCertificateSource SOURCE = new AttributeCertificateSource()
    {
        public AttributeCertificate[] parseAttributeCertificates(X509Cert cert) throws SignException
        {
            throw new SignException(false, "none");
        }

        public HttpConfig getSettings()
        {
            return null;
        }

        public int getConnectTimeout()
        {
            return 0;
        }

        public int getReadTimeout()
        {
            return 0;
        }
    };

    @BeforeAll
    static void pki() throws Exception
    {
        // OcspCheckerTest creates its CA and responder keys in the same temporary directory,
        // before caKey and ca are used here.
        OcspCheckerTest.dir = dir;
        OcspCheckerTest.pki();
        int port;
        // Binding port 0 picks a free port, which is closed again at once so the responder can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // Adds an OCSP access description whose URL points at the local host on that port.
        Pki.Ext aia = b -> b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
            new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier,
                "http://127.0.0.1:" + port))));
        KeyPair ec = Pki.keys("EC"), rsa = Pki.keys("RSA"), other = Pki.keys("EC"), bp = Pki.keys("brainpoolP384r1");
        // revoked uses the same EC key as signer, so a request naming revoked could be signed by
        // the key store entry ec.
        signer = Pki.cert("CN=Signer", ec.getPublic(), CA, caKey.getPrivate(), ALG, -1000, 10000, aia);
        revoked = Pki.cert("CN=Revoked", ec.getPublic(), CA, caKey.getPrivate(), ALG, -1000, 10000, aia);
        stranger = Pki.cert("CN=Stranger", ec.getPublic(), "CN=Other CA", other.getPrivate(), ALG, -1000, 10000, null);
        X509Cert rsaSigner = Pki.cert("CN=RSA", rsa.getPublic(), CA, caKey.getPrivate(), ALG, -1000, 10000, null);
        X509Cert bpSigner = Pki.cert("CN=BP", bp.getPublic(), CA, caKey.getPrivate(), ALG, -1000, 10000, null);
        // The responder is given the signer and revoked certificates and answers on the chosen
        // port.
        OcspCheckerTest.startResponder(port, signer, revoked);

        // load(null, null) creates an empty PKCS12 store; each alias then holds a private key with
        // a one-element chain.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("ec", ec.getPrivate(), PW, new Certificate[] {jdk(signer)});
        ks.setKeyEntry("rsa", rsa.getPrivate(), PW, new Certificate[] {jdk(rsaSigner)});
        ks.setKeyEntry("bp", bp.getPrivate(), PW, new Certificate[] {jdk(bpSigner)});
        try (OutputStream out = new FileOutputStream(dir.resolve("signer.p12").toFile()))
        {
            ks.store(out, PW);
        }
        // The resolver returns the CA certificate only for CA_CERTIFICATES and null for every
        // other name.
        factory = new SecSignerUnit(new OcspCheckerTest.Settings(),
            name -> OcspClientFactory.CA_CERTIFICATES.equals(name) ? OcspCheckerTest.ca.getEncoded() : null, SOURCE);
        // Units are built on this activated factory; invalidChainOrInactiveFactoryRefusesToSign
        // uses one that was never activated.
        factory.activate();
    }

    @AfterAll
    static void stop()
    {
        OcspCheckerTest.stop();
    }

    static Certificate jdk(X509Cert cert) throws Exception
    {
        // Converts through the DER encoding into a JDK certificate, as needed by KeyStore and by
        // XML signing.
        return CertificateFactory.getInstance("X.509").generateCertificate(
            new java.io.ByteArrayInputStream(cert.getEncoded()));
    }

    static SecSignerSignUnit unit(String alias, boolean qualified, SignEventListener listener,
        SignatureCallback callback) throws Exception
    {
        // Only the alias, the qualified flag, the listener and the callback vary; the key store
        // path, password, SOURCE and factory are shared, and every other argument is fixed.
        return new SecSignerSignUnit(new SignerConfig(dir.resolve("signer.p12").toString(), PW), alias, 0, "unit",
            null, false, 0, 0, false, false, SOURCE, false, qualified, false, false, null, null, factory, null, null,
            null == listener ? null : new SignEventListener[] {listener}, callback, null);
    }

    static UttInvestigationReq request(X509Cert cert)
    {
        // The request carries CONTENT and, when cert is given, its encoding as the only
        // certificate.
        return new UttInvestigationReq(new SignedContent(CONTENT,
            null == cert ? null : new byte[][] {cert.getEncoded()}), null);
    }

    @Test
    void signsCmsThatBouncyCastleVerifies() throws Exception
    {
        // Each alias signs once; only ec runs as qualified.
        for (String alias : new String[] {"ec", "rsa", "bp"})
        {
            List<Object> seen = new ArrayList<>();
            // The callback adds the signature and the listener the signed document, so seen must
            // end with two entries, the document second.
            SignedDocument doc = unit(alias, alias.equals("ec"), (u, d, c) -> seen.add(d),
                (digest, signature, alg) -> seen.add(signature)).sign(request(null), null, null);

            CMSSignedData cms = new CMSSignedData(doc.getEncoded());
            // The CONTENT is encapsulated in the CMS, so it can be compared directly.
            assertArrayEquals(CONTENT, (byte[]) cms.getSignedContent().getContent());
            SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
            // The signer's certificate is looked up in the CMS by its signer ID and then used to
            // verify the signer info with BC.
            X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID())
                .iterator().next();
            assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert)), alias);
            assertEquals(2, seen.size());
            assertSame(doc, seen.get(1));
        }
    }

    @Test
    void checkRevocationByOcspGoodRevokedOrSkipped() throws Exception
    {
        SecSignerSignUnit unit = unit("ec", true, null, null);
        // a good answer dates the check by its producedAt
        String good = unit.checkRevocation(signer, true, null).toString();
        // The text from position 12 is parsed in the Date.toString format with a US locale; since
        // the responder answers live, the date must lie within 60 seconds of now.
        Date at = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(good.substring(12));
        assertTrue(good.startsWith("status 4") && Math.abs(at.getTime() - System.currentTimeMillis()) < 60000, good);
        // With the second argument false the result is status 7 instead.
        assertEquals(7, unit.checkRevocation(signer, false, null).getCertStatus());
        // The revoked certificate makes the check throw with code 308, and signing a request that
        // names it fails with the same code.
        assertEquals(308, assertThrows(SignException.class, () -> unit.checkRevocation(revoked, true, null))
            .getCode());
        // the unit signs with the key store's key only after checking the certificate of the request
        assertEquals(308, assertThrows(CryptoException.class, () -> unit.sign(request(revoked), null, null))
            .getCode());
    }

    @Test
    void publicConstructorTakesOcspSettingsFromTheSource() throws Exception
    {
        // Built without a key store; it only serves as the validation context, whose OCSP settings
        // come from SOURCE and the factory.
        SecSignerSignUnit unit = new SecSignerSignUnit(0, "p", factory, SOURCE, null, null, null, null, null);
        byte[] cms = unit("ec", false, null, null).sign(request(null), null, null).getEncoded();
        // The OCSP source below returns this good response for whatever certificate it is asked
        // about.
        byte[] ocsp = OcspCheckerTest.response(signer.getSerialNumber(), CertificateStatus.GOOD, new Date(), null,
            OcspCheckerTest.responder, OcspCheckerTest.responderKey, null).getEncoded();
        assertEquals(1, SignatureValidatorTest.validate(unit, cms, null, null, null, c -> ocsp, null).getStatus());
    }

    @Test
    void invalidChainOrInactiveFactoryRefusesToSign() throws Exception
    {
        SecSignerSignUnit unit = unit("ec", false, null, null);
        // The stranger's chain does not reach the CA, yet the revocation check returns status 1
        // rather than throwing; only signing refuses it.
        assertEquals(1, unit.checkRevocation(stranger, true, null).getCertStatus());
        assertTrue(assertThrows(CryptoException.class, () -> unit.sign(request(stranger), null, null))
            .getMessage().contains("chain of the signer is invalid"));
        // signs right away from Base64 input, without key store
        String b64 = Base64.getEncoder().encodeToString(stranger.getEncoded());
        String content = Base64.getEncoder().encodeToString(CONTENT);
        assertTrue(assertThrows(CryptoException.class, () -> new SecSignerSignUnit(b64, content, null, false, false,
            false, 0, "b", null, SOURCE, factory)).getMessage().contains("chain of the signer is invalid"));

        // Never activated and its resolver returns null for every name, so building a unit on it
        // throws CryptoException.
        SecSignerUnit inactive = new SecSignerUnit(null, name -> null, SOURCE);
        assertThrows(CryptoException.class, () -> new SecSignerSignUnit(null, content, null, false, false, false, 0,
            "b", null, SOURCE, inactive));
    }

    @Test
    void listenerVetoStopsSigning() throws Exception
    {
        // assertSame requires this very exception to come out of sign, unwrapped.
        PropertyVetoException veto = new PropertyVetoException("no", null);
        assertSame(veto, assertThrows(PropertyVetoException.class, () -> unit("ec", false, (u, d, c) -> {
            throw veto;
        }, null).sign(request(null), null, null)));
    }
}
