package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The ISIS-MTT certificate hash extension of an OCSP single response: SEQUENCE { hashAlgorithm
 * AlgorithmIdentifier, certificateHash OCTET STRING }.
 */
public class CertHashExtension extends Extension
{
    private AlgorithmIdentifier hashAlgorithm;

    private byte[] hash;

    CertHashExtension(DerSequence sequence) throws IOException, ParseException
    {
        super(sequence);
        try
        {
            DerSequence seq = (DerSequence) readValue();
            hashAlgorithm = new AlgorithmIdentifier((DerSequence) seq.get(0));
            hash = ((OctetString) seq.get(1)).getOctets();
        }
        catch (RuntimeException e)
        {
            throw invalid(e);
        }
    }

    /**
     * @return the hash algorithm
     */
    public AlgorithmIdentifier getHashAlgorithm()
    {
        return hashAlgorithm;
    }

    /**
     * @return the hash of the certificate
     */
    public byte[] getHash()
    {
        return hash;
    }
}
