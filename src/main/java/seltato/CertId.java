package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * CertID ::= SEQUENCE { hashAlgorithm AlgorithmIdentifier, issuerNameHash OCTET STRING, issuerKeyHash OCTET STRING,
 * serialNumber CertificateSerialNumber } of OCSP (RFC 6960).
 */
public class CertId
{
    private final AlgorithmIdentifier hashAlgorithm;

    private final byte[] issuerNameHash;

    private final byte[] issuerKeyHash;

    private final BigInteger serialNumber;

    /**
     * @throws ParseException when the sequence is no CertID
     */
    public CertId(DerSequence sequence) throws ParseException
    {
        try
        {
            hashAlgorithm = new AlgorithmIdentifier((DerSequence) sequence.get(0));
            issuerNameHash = ((OctetString) sequence.get(1)).getOctets();
            issuerKeyHash = ((OctetString) sequence.get(2)).getOctets();
            serialNumber = ((Asn1Integer) sequence.get(3)).getValue();
        }
        catch (IOException | RuntimeException e)
        {
            throw new ParseException("invalid CertID: " + e, (int) sequence.getStartPosition());
        }
    }

    /**
     * @return the digest algorithm of the two hashes
     */
    public AlgorithmIdentifier getHashAlgorithm()
    {
        return hashAlgorithm;
    }

    /**
     * @return the hash of the issuer's name
     */
    public byte[] getIssuerNameHash()
    {
        return issuerNameHash.clone();
    }

    /**
     * @return the hash of the issuer's public key bits
     */
    public byte[] getIssuerKeyHash()
    {
        return issuerKeyHash.clone();
    }

    /**
     * @return the serial number of the certificate asked about
     */
    public BigInteger getSerialNumber()
    {
        return serialNumber;
    }

    @Override
    public String toString()
    {
        return "CertID{" + hashAlgorithm.getName() + ", serial " + serialNumber.toString(16) + "}";
    }
}
