/*
 * Runs OCSP checks of end certificates issued by one CA, first online against an openssl ocsp
 * process started as the responder, then offline by handing responses built with BouncyCastle
 * straight to verifyResponse. pki creates the shared keys and certificates once for the class, and
 * startResponder writes the index file and PEM files into the temporary directory and keeps the
 * process in a static field so that stop ends it after all tests. Each check gets a fresh result
 * from result() and a fresh chain builder trusting only the CA, and the assertions read the thrown
 * error code and the event codes logged in the result.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltato.Pki.CA;
import static seltato.Pki.cert;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OCSP checks against openssl ocsp as the responder, and the rules of verifyResponse on BouncyCastle responses. */
class OcspCheckerTest
{
    static final String ALG = "SHA256withECDSA";

    @TempDir
    static Path dir;

    static KeyPair caKey, responderKey, endKey;

    /**
     * responder and noEku share the responder key and subject and differ only in the OCSP signing
     * extended key usage; good and revoked likewise share one key and differ in their names.
     */
    static X509Cert ca, responder, noEku, good, revoked;

    static Process openssl;

    static String url;

    @BeforeAll
    static void pki() throws Exception
    {
        caKey = Pki.keys("EC");
        responderKey = Pki.keys("EC");
        endKey = Pki.keys("EC");
        ca = cert(CA, caKey.getPublic(), CA, caKey.getPrivate(), ALG, -1000, 10000,
            Pki.ca(1, caKey.getPublic(), caKey.getPublic()));
        responder = cert("CN=Responder", responderKey.getPublic(), CA, caKey.getPrivate(), ALG, -1000, 10000,
            b -> b.addExtension(org.bouncycastle.asn1.x509.Extension.extendedKeyUsage, false,
                new org.bouncycastle.asn1.x509.ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning)));
        noEku = cert("CN=Responder", responderKey.getPublic(), CA, caKey.getPrivate(), ALG, -1000, 10000, null);
        good = cert("CN=Good", endKey.getPublic(), CA, caKey.getPrivate(), ALG, -1000, 10000, null);
        revoked = cert("CN=Revoked", endKey.getPublic(), CA, caKey.getPrivate(), ALG, -1000, 10000, null);
    }

    static Path pem(String name, String type, byte[] der) throws Exception
    {
        return Files.writeString(dir.resolve(name), "-----BEGIN " + type + "-----\n"
            + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n");
    }

    /**
     * Upper-case hex of the serial, padded with a leading zero to an even number of digits, so
     * 0xABC gives "0ABC"; this is the form written into the serial column of index.txt.
     */
    static String serial(X509Cert cert)
    {
        String hex = cert.getSerialNumber().toString(16).toUpperCase();
        return hex.length() % 2 == 0 ? hex : "0" + hex;
    }

    @AfterAll
    static void stop()
    {
        if (openssl != null)
            openssl.destroy();
    }

    /**
     * Returns no minimum wait between responses or retries, a timeout of 10000 and a tolerance of
     * 30; the get flag switches the checker to HTTP GET requests.
     */
    static class Settings implements OcspSettings
    {
        boolean get;

        public long getMinResponseInterval()
        {
            return 0;
        }

        public long getMinRetryInterval()
        {
            return 0;
        }

        public int getTimeout()
        {
            return 10000;
        }

        public boolean isUseHttpGet()
        {
            return get;
        }

        public int getToleranceSeconds()
        {
            return 30;
        }
    }

    /**
     * Each call builds a new store holding only the CA as trust anchor, so chains built in one
     * check start from the same anchors as the next.
     */
    static ChainBuilder chainBuilder()
    {
        CertificateStatusCodes store = new CertificateStatusCodes();
        store.addTrustAnchor(ca);
        return new ChainBuilder(store);
    }

    static OcspResponse result(Date checkDate)
    {
        OcspResponse result = new OcspResponse();
        result.setEventLog(new Vector<>());
        result.setReferenceDate(checkDate);
        return result;
    }

    static boolean hasEvent(OcspResponse result, int code)
    {
        return result.getEvents().stream().anyMatch(e -> e.getCode() == code);
    }

    /** Starts openssl ocsp for CA on the port (0: any free one), answering good and revoked; returns its URL. */
    static String startResponder(int port, X509Cert good, X509Cert revoked) throws Exception
    {
        // Writes two tab-separated index lines: a valid entry for good and a revoked entry with
        // reason keyCompromise for revoked, each keyed by the serial from serial().
        Files.writeString(dir.resolve("index.txt"), "V\t491231235959Z\t\t" + serial(good) + "\tunknown\t/CN=Good\n"
            + "R\t491231235959Z\t230101000000Z,keyCompromise\t" + serial(revoked) + "\tunknown\t/CN=Revoked\n");
        openssl = new ProcessBuilder("openssl", "ocsp", "-index", dir.resolve("index.txt").toString(),
            "-CA", pem("ca.pem", "CERTIFICATE", ca.getEncoded()).toString(),
            "-rsigner", pem("responder.pem", "CERTIFICATE", responder.getEncoded()).toString(),
            "-rkey", pem("responder.key", "PRIVATE KEY", responderKey.getPrivate().getEncoded()).toString(),
            "-port", "" + port).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(openssl.getInputStream()));
        String line;
        // Blocks until the responder prints its ACCEPT line, so the first request is sent only
        // once it is listening; redirectErrorStream merges error output into the stream read here.
        while (!(line = out.readLine()).startsWith("ACCEPT"))
            ;
        return "http://127.0.0.1:" + line.replaceAll(".*:(\\d+) .*", "$1");
    }

    @Test
    void onlineCheckWithNonceGoodAndRevoked() throws Exception
    {
        Hashtable<CertSelector, OcspResponderInfo> cache = new Hashtable<>();
        // The responder is found by the issuer's subject, so both end certificates are checked
        // against the one started process.
        cache.put(new CertSelector(ca.getSubject(), null), new OcspResponderInfo(startResponder(0, good, revoked)));
        Settings settings = new Settings();
        OcspChecker checker = new OcspChecker(cache, null, 0, 0, settings);

        OcspResponse result = result(null);
        checker.checkCertificate(good, ca, true, result, null, false, chainBuilder());
        assertEquals(0, result.getStatus());
        // The event at index 1 must be code 4000, and the stored response bytes reparse to the
        // same produced-at time the result records.
        assertEquals(4000, result.getEvents().get(1).getCode());
        assertTrue(result.getMessages().contains("OCSP responder returned the correct nonce. "
            + "Check of the response time skipped.\n"));
        assertEquals(result.getProducedAt(), new ParsedOcspResponse(result.getBytes()).getProducedAt());
        OcspResponse noSettings = result(null);
        new OcspChecker(cache, null, 5000, 5000, null).checkCertificate(good, ca, true, noSettings, null, false,
            chainBuilder());
        assertEquals(0, noSettings.getStatus());

        // The checker keeps this settings object, so flipping the flag makes the revoked query use
        // GET; a revoked answer throws with code 308 after setting status 1 and logging event
        // 6013.
        settings.get = true;
        OcspResponse revokedResult = result(null);
        CryptoException e = assertThrows(CryptoException.class,
            () -> checker.checkCertificate(revoked, ca, true, revokedResult, null, false, chainBuilder()));
        assertEquals(308, e.getCode());
        assertEquals(1, revokedResult.getStatus());
        assertTrue(hasEvent(revokedResult, 6013));
    }

    static ParsedOcspResponse response(BigInteger serial, CertificateStatus status, Date producedAt, Date nextUpdate,
        X509Cert signerCert, KeyPair signerKey, byte[] nonce) throws Exception
    {
        // The certificate ID hashes the CA with SHA-1 together with the given serial, so a changed
        // serial yields an ID for some other certificate.
        CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(
            CertificateID.HASH_SHA1), new X509CertificateHolder(ca.getEncoded()), serial);
        // The responder ID is always the name CN=Responder, while the signature comes from
        // signerKey and signerCert is the only embedded certificate, or none when null; this lets
        // a case pair a certificate with a key that does not belong to it.
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(new X500Name("CN=Responder")));
        b.addResponse(id, status, producedAt, nextUpdate);
        // The nonce is wrapped as an octet string inside the extension value and left out entirely
        // when null.
        if (nonce != null)
            b.setResponseExtensions(new Extensions(new org.bouncycastle.asn1.x509.Extension(
                OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new org.bouncycastle.asn1.DEROctetString(nonce)
                    .getEncoded())));
        return new ParsedOcspResponse(new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
            b.build(Pki.signer(ALG, signerKey.getPrivate()),
                signerCert == null ? null : new X509CertificateHolder[] {new X509CertificateHolder(signerCert.getEncoded())},
                producedAt))
            .getEncoded());
    }

    /** Verifies a response for the good certificate and expects the error code and event. */
    static OcspResponse fails(int code, int event, ParsedOcspResponse response, byte[] nonce) throws Exception
    {
        OcspResponse result = result(new Date());
        // The check date is now and the request nonce is the given one; the exception message
        // becomes the assertion message so a wrong code shows its cause.
        CryptoException e = assertThrows(CryptoException.class, () -> new OcspChecker(new Hashtable<>(), null, 0, 0,
            new Settings()).verifyResponse(good, ca, response, result, chainBuilder(), nonce, true));
        assertEquals(code, e.getCode(), e.getMessage());
        assertTrue(hasEvent(result, event));
        return result;
    }

    @Test
    void responseMustBeForTheCertificateAndFromAnOcspSigner() throws Exception
    {
        BigInteger sn = good.getSerialNumber();
        Date now = new Date();
        KeyPair other = Pki.keys("EC");
        // Each case breaks one rule: serial plus one answers for another certificate, a key other
        // than the embedded certificate's gives a bad signature, and both a certificate lacking
        // OCSP signing usage and no certificate with a CA signature are refused as signer.
        fails(309, 6034, response(sn.add(BigInteger.ONE), CertificateStatus.GOOD, now, null, responder, responderKey,
            null), null);
        fails(307, 6035, response(sn, CertificateStatus.GOOD, now, null, responder, other, null), null);
        fails(311, 6036, response(sn, CertificateStatus.GOOD, now, null, noEku, responderKey, null), null);
        fails(311, 6036, response(sn, CertificateStatus.GOOD, now, null, null, caKey, null), null);
        // An unknown status fails with 319 and event 6015 and leaves result status 2.
        assertEquals(2, fails(319, 6015, response(sn, new UnknownStatus(), now, null, responder, responderKey, null),
            null).getStatus());
    }

    @Test
    void responseMustBeFreshAndCarryTheNonceSent() throws Exception
    {
        BigInteger sn = good.getSerialNumber();
        Date now = new Date();
        Date dayAgo = new Date(now.getTime() - 86400000L);
        // Produced a day ago with its next update an hour before now, the response is stale
        // against the check date and fails with event 6016.
        assertEquals(2, fails(319, 6016, response(sn, CertificateStatus.GOOD, dayAgo, new Date(now.getTime()
            - 3600000L), responder, responderKey, null), null).getStatus());
        // no check date: the age is checked at the time of the check
        OcspResponse noDate = result(null);
        assertThrows(CryptoException.class, () -> new OcspChecker(new Hashtable<>(), null, 0, 0, new Settings())
            .verifyResponse(good, ca, response(sn, CertificateStatus.GOOD, dayAgo, dayAgo, responder, responderKey,
                null), noDate, chainBuilder(), null, true));
        assertTrue(hasEvent(noDate, 6016));
        // The twenty-byte nonce sent does not match the one-byte nonce in the response, which
        // gives 319 and event 6024.
        byte[] nonce = new byte[20];
        fails(319, 6024, response(sn, CertificateStatus.GOOD, now, null, responder, responderKey, new byte[] {1}),
            nonce);

        // revoked only after the check date: status good, but outdated for later dates
        OcspResponse result = result(dayAgo);
        // Here the same nonce is sent and returned, so the nonce check passes and only the
        // revocation time relative to the check date decides the status.
        new OcspChecker(new Hashtable<>(), null, 0, 0, new Settings()).verifyResponse(good, ca,
            response(sn, new RevokedStatus(now, 1), now, null, responder, responderKey, nonce), result,
            chainBuilder(), nonce, true);
        assertEquals(0, result.getStatus());
        assertTrue(result.isOutdated() && hasEvent(result, 5005));
    }
}
