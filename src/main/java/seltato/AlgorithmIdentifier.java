package seltato;

import java.text.ParseException;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }
 */
public class AlgorithmIdentifier extends Asn1Object
{
    private final DerSequence sequence;

    private final ObjectIdentifier algorithm;

    private final Asn1Object parameters;

    /**
     * Reads an algorithm identifier.
     *
     * @throws ParseException when the sequence does not start with an object identifier
     */
    public AlgorithmIdentifier(DerSequence sequence) throws ParseException
    {
        if (sequence.size() < 1 || !(sequence.get(0) instanceof ObjectIdentifier))
            throw new ParseException("AlgorithmIdentifier without an algorithm", (int) sequence.getStartPosition());
        this.sequence = sequence;
        algorithm = (ObjectIdentifier) sequence.get(0);
        parameters = sequence.size() > 1 ? sequence.get(1) : null;
        startPosition = sequence.getStartPosition();
    }

    /**
     * @param algorithm the algorithm
     * @param parameters its parameters, or null for none
     */
    public AlgorithmIdentifier(ObjectIdentifier algorithm, Asn1Object parameters)
    {
        sequence = new DerSequence(true);
        sequence.add(algorithm);
        if (parameters != null)
            sequence.add(parameters);
        this.algorithm = algorithm;
        this.parameters = parameters;
    }

    /**
     * @return the algorithm
     */
    public ObjectIdentifier getAlgorithm()
    {
        return algorithm;
    }

    /**
     * @return the algorithm, as {@link #getAlgorithm()}
     */
    public ObjectIdentifier getAlgorithmOid()
    {
        return algorithm;
    }

    /**
     * @return the algorithm, as {@link #getAlgorithm()}
     */
    public ObjectIdentifier getOid()
    {
        return algorithm;
    }

    /**
     * @return the DER contents octets of the algorithm's identifier, as the ObjectIdentifier constants hold them
     */
    public byte[] getAlgorithmBytes()
    {
        return algorithm.contents();
    }

    /**
     * @return the parameters, or null if there are none
     */
    public Asn1Object getParameters()
    {
        return parameters;
    }

    /**
     * @return the name of a digest algorithm, e.g. "SHA-256", or else the dotted identifier
     */
    public String getName()
    {
        try
        {
            return DigestFactory.create(algorithm).getName();
        }
        catch (SigningException e)
        {
            return algorithm.toString();
        }
    }

    /**
     * @return a new engine for this digest algorithm
     * @throws SigningException when it is no known digest
     */
    public HashAlgorithm createDigest() throws SigningException
    {
        return DigestFactory.create(algorithm);
    }

    @Override
    protected byte[] derEncoding()
    {
        return sequence.derEncoding();
    }

    @Override
    public byte[] getEncoded()
    {
        return sequence.getEncoded();
    }

    @Override
    public long getDerLength()
    {
        return sequence.getDerLength();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof AlgorithmIdentifier
            && java.util.Arrays.equals(getEncoded(), ((AlgorithmIdentifier) obj).getEncoded());
    }

    @Override
    public int hashCode()
    {
        return algorithm.hashCode();
    }

    @Override
    public String format(String indent, boolean indentFirst) throws ParseException
    {
        String s = (indentFirst ? indent : "") + "{\n" + indent + "    algorithm = " + algorithm.format("", false) + "\n";
        if (parameters != null)
            s += indent + "    parameters = " + parameters.format(indent + "    ", false) + "\n";
        return s + indent + "}";
    }

    @Override
    public String toString()
    {
        return algorithm.toString() + (parameters == null ? "" : " " + parameters);
    }
}
