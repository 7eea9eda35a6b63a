package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * DigestInfo ::= SEQUENCE { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING } of PKCS#1. It also reads
 * the hash algorithm of RSASSA-PSS-params, whose first element is [0] EXPLICIT hashAlgorithm, SHA-1 when absent.
 */
public class DigestInfo extends Asn1Object
{
    private static final byte[] SHA1 = ObjectIdentifier.oid("1.3.14.3.2.26");

    private final DerSequence sequence;

    private final AlgorithmIdentifier algorithm;

    private final byte[] digest;

    /**
     * @param sequence the DigestInfo or RSASSA-PSS-params
     * @param expected the digest algorithm the caller expects, or null to take any
     * @throws ParseException when the structure is not valid or names another digest than the expected one
     */
    public DigestInfo(DerSequence sequence, ObjectIdentifier expected) throws ParseException
    {
        this.sequence = sequence;
        Asn1Object first = sequence.size() > 0 ? sequence.get(0) : null;
        if (first instanceof Asn1Tagged)
            first = ((Asn1Tagged) first).getTagNo() == 0 ? ((Asn1Tagged) first).getObject() : null;
        if (first instanceof DerSequence)
            algorithm = new AlgorithmIdentifier((DerSequence) first);
        else if (first == null)
            algorithm = new AlgorithmIdentifier(new ObjectIdentifier(SHA1), null);
        else
            throw new ParseException("DigestInfo without a digest algorithm", (int) sequence.getStartPosition());
        try
        {
            digest = sequence.size() > 1 && sequence.get(1) instanceof OctetString
                ? ((OctetString) sequence.get(1)).getOctets() : null;
        }
        catch (IOException e)
        {
            throw new ParseException(e.getMessage(), (int) sequence.getStartPosition());
        }
        if (expected != null && !expected.equals(algorithm.getAlgorithm()))
            throw new ParseException("digest algorithm " + algorithm.getAlgorithm() + " instead of " + expected, 0);
        startPosition = sequence.getStartPosition();
    }

    /**
     * @return the digest algorithm
     */
    public ObjectIdentifier getAlgorithmOid()
    {
        return algorithm.getAlgorithm();
    }

    /**
     * @return the digest algorithm, as {@link #getAlgorithmOid()}
     */
    public ObjectIdentifier getAlgorithm()
    {
        return algorithm.getAlgorithm();
    }

    /**
     * @return the digest, or null where the structure holds none
     */
    public byte[] getDigest()
    {
        return digest == null ? null : digest.clone();
    }

    @Override
    protected byte[] derEncoding()
    {
        return sequence.derEncoding();
    }
}
