package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * RSASSA-PSS-params ::= SEQUENCE { hashAlgorithm [0] DEFAULT sha1, maskGenAlgorithm [1] DEFAULT mgf1SHA1,
 * saltLength [2] INTEGER DEFAULT 20, trailerField [3] INTEGER DEFAULT 1 } of RFC 4055.
 */
public class PssParameters extends Asn1Object
{
    private static final byte[] MGF1 = ObjectIdentifier.oid("1.2.840.113549.1.1.8");

    private static final byte[] SHA1 = ObjectIdentifier.oid("1.3.14.3.2.26");

    private final DerSequence sequence;

    private int saltLength = 20;

    /**
     * Reads the parameters of a signature.
     *
     * @param params the parameters, or null for the defaults
     * @param hashAlg the signer's digest algorithm, which the parameters must name
     * @throws ParseException when the parameters are not valid or name another digest
     */
    public PssParameters(DerSequence params, ObjectIdentifier hashAlg) throws ParseException
    {
        sequence = params == null ? new DerSequence(true) : params;
        ObjectIdentifier hash = new ObjectIdentifier(SHA1);
        for (int i = 0; i < sequence.size(); i++)
        {
            Asn1Tagged t = (Asn1Tagged) sequence.get(i);
            if (t.getTagNo() == 0)
                hash = new AlgorithmIdentifier((DerSequence) t.getObject()).getAlgorithm();
            else if (t.getTagNo() == 2)
                saltLength = ((Asn1Integer) t.getObject()).getValue().intValue();
        }
        if (!hash.equals(hashAlg))
            throw new ParseException("RSASSA-PSS with hash " + hash + " but digest algorithm " + hashAlg, 0);
    }

    /**
     * Creates the parameters with the digest for hash and mask generation.
     *
     * @param hashAlg the digest algorithm
     * @param saltLength the salt length in bytes
     */
    public PssParameters(ObjectIdentifier hashAlg, int saltLength)
    {
        this.saltLength = saltLength;
        sequence = new DerSequence(true);
        AlgorithmIdentifier hash = new AlgorithmIdentifier(hashAlg, new Asn1Null());
        sequence.add(new Asn1Tagged(hash, 0, false));
        sequence.add(new Asn1Tagged(new AlgorithmIdentifier(new ObjectIdentifier(MGF1), hash), 1, false));
        sequence.add(new Asn1Tagged(new Asn1Integer(BigInteger.valueOf(saltLength)), 2, false));
    }

    /**
     * @return the salt length in bytes
     */
    public int getSaltLength()
    {
        return saltLength;
    }

    @Override
    protected byte[] derEncoding()
    {
        byte[] enc = sequence.derEncoding();
        headerLength = sequence.headerLength;
        return enc;
    }

    @Override
    public String format(String indent, boolean indentFirst) throws ParseException
    {
        return sequence.format(indent, indentFirst);
    }
}
