package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * ATSHashIndexV3 ::= SEQUENCE { hashIndAlgorithm AlgorithmIdentifier DEFAULT sha256, certificatesHashIndex,
 * crlsHashIndex, unsignedAttrValuesHashIndex: each SEQUENCE OF OCTET STRING } (ETSI EN 319 122-1), and its
 * predecessor ATSHashIndex, whose last list hashes whole unsigned attributes rather than each value.
 */
public class HashIndexV3 extends Asn1Object
{
    private final AlgorithmIdentifier hashAlgorithm;

    private final byte[][] certificateHashes;

    private final byte[][] revocationHashes;

    private final byte[][] attributeHashes;

    private final boolean eachValue;

    /**
     * @param index the hash index
     * @param eachValue true for ATSHashIndexV3, false for ATSHashIndex
     * @throws ParseException when the index is not valid
     */
    HashIndexV3(DerSequence index, boolean eachValue) throws ParseException
    {
        this.eachValue = eachValue;
        int pos = 0;
        if (index.size() > 3)
            hashAlgorithm = new AlgorithmIdentifier((DerSequence) index.get(pos++));
        else
            hashAlgorithm = new AlgorithmIdentifier(new Sha256Digest().getOid(), null);
        certificateHashes = hashes(index.get(pos++));
        revocationHashes = hashes(index.get(pos++));
        attributeHashes = hashes(index.get(pos));
        encoding = index.derEncoding();
        headerLength = index.headerLength;
    }

    private static byte[][] hashes(Asn1Object list) throws ParseException
    {
        DerSequence seq = (DerSequence) list;
        byte[][] result = new byte[seq.size()][];
        try
        {
            for (int i = 0; i < result.length; i++)
                result[i] = ((OctetString) seq.get(i)).getOctets();
        }
        catch (IOException e)
        {
            throw new ParseException(e.getMessage(), (int) seq.getStartPosition());
        }
        return result;
    }

    /**
     * @return the hash algorithm of the index
     */
    public AlgorithmIdentifier getHashAlgorithm()
    {
        return hashAlgorithm;
    }

    /**
     * @return the hashes of the certificates of the SignedData
     */
    public byte[][] getCertificateHashes()
    {
        return certificateHashes;
    }

    /**
     * @return the hashes of the revocation information of the SignedData
     */
    public byte[][] getRevocationHashes()
    {
        return revocationHashes;
    }

    /**
     * @return the hashes of the unsigned attributes, or of each of their values
     */
    public byte[][] getUnsignedAttributeHashes()
    {
        return attributeHashes;
    }

    /**
     * @return true where the unsigned attribute hashes are of each value, false where of each whole attribute
     */
    public boolean hashesEachValue()
    {
        return eachValue;
    }
}
