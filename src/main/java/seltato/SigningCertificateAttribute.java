package seltato;

/**
 * The ESS signing-certificate-v2 attribute (RFC 5035): SigningCertificateV2 ::= SEQUENCE { certs SEQUENCE OF
 * ESSCertIDv2 }, each ESSCertIDv2 ::= SEQUENCE { hashAlgorithm DEFAULT sha256, certHash OCTET STRING }. It binds the
 * signer's certificate into the signed attributes by its SHA-256 hash.
 */
public class SigningCertificateAttribute extends Asn1Attribute
{
    static final byte[] SIGNING_CERTIFICATE_V2 = ObjectIdentifier.oid("1.2.840.113549.1.9.16.2.47");

    static final byte[] SIGNING_CERTIFICATE = ObjectIdentifier.oid("1.2.840.113549.1.9.16.2.12");

    /**
     * @param certificates the certificates, the signer's first
     */
    public SigningCertificateAttribute(BaseCertificate[] certificates)
    {
        super(new ObjectIdentifier(SIGNING_CERTIFICATE_V2), values(certificates));
    }

    private static DerSequence values(BaseCertificate[] certificates)
    {
        DerSequence ids = new DerSequence(true);
        for (BaseCertificate c : certificates)
        {
            HashAlgorithm sha256 = new Sha256Digest();
            sha256.update(c.getEncoded());
            DerSequence id = new DerSequence(true);
            id.add(new OctetString(sha256.digest()));
            ids.add(id);
        }
        DerSequence signingCertificate = new DerSequence(true);
        signingCertificate.add(ids);
        DerSequence set = new DerSequence(false);
        set.add(signingCertificate);
        return set;
    }
}
