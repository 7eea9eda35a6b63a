package seltato;

import java.io.IOException;

/**
 * Builds an OCSPRequest (RFC 6960) for one certificate: OCSPRequest ::= SEQUENCE { tbsRequest SEQUENCE {
 * requestList SEQUENCE OF Request, requestExtensions [2] EXPLICIT Extensions OPTIONAL } }, where Request ::=
 * SEQUENCE { reqCert CertID } and the CertID holds SHA-1 hashes of the issuer's name and key.
 */
public class OcspRequestBuilder
{
    private static final byte[] NONCE = ObjectIdentifier.oid("1.3.6.1.5.5.7.48.1.2");

    private final X509Cert issuer;

    private final BaseCertificate certificate;

    private OctetString nonce;

    /**
     * @param issuer the issuer of the certificate
     * @param certificate the certificate whose status is asked for
     */
    public OcspRequestBuilder(X509Cert issuer, BaseCertificate certificate)
    {
        this.issuer = issuer;
        this.certificate = certificate;
    }

    /**
     * Sets the nonce, sent in the nonce extension (RFC 8954) for the responder to return.
     */
    public void setNonce(OctetString nonce)
    {
        this.nonce = nonce;
    }

    /**
     * @return the DER encoding of the request
     * @throws IOException when the issuer's name cannot be encoded
     */
    public byte[] build() throws IOException
    {
        Digester sha1 = new Digester();
        DerSequence certId = new DerSequence(true);
        certId.add(new AlgorithmIdentifier(sha1.getOid(), new Asn1Null()));
        sha1.update(certificate.getIssuer().getEncoded());
        certId.add(new OctetString(sha1.digest()));
        sha1.update(issuer.getPublicKeyBytes());
        certId.add(new OctetString(sha1.digest()));
        certId.add(new Asn1Integer(certificate.getSerialNumber()));

        DerSequence request = new DerSequence(true);
        request.add(certId);
        DerSequence requestList = new DerSequence(true);
        requestList.add(request);
        DerSequence tbsRequest = new DerSequence(true);
        tbsRequest.add(requestList);
        if (nonce != null)
        {
            DerSequence extension = new DerSequence(true);
            extension.add(new ObjectIdentifier(NONCE));
            extension.add(new OctetString(nonce.getEncoded()));
            DerSequence extensions = new DerSequence(true);
            extensions.add(extension);
            tbsRequest.add(new Asn1Tagged(extensions, 2, false));
        }
        DerSequence ocspRequest = new DerSequence(true);
        ocspRequest.add(tbsRequest);
        return ocspRequest.getEncoded();
    }
}
