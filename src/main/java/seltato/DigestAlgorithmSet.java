package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * DigestAlgorithmIdentifiers ::= SET OF DigestAlgorithmIdentifier of a SignedData. One that was read adds new
 * algorithms to the SET it was read from, so the SignedData encodes them.
 */
public class DigestAlgorithmSet extends Asn1Object
{
    private final DerSequence set;

    private final List<AlgorithmIdentifier> algorithms = new ArrayList<>();

    /** Creates an empty set. */
    public DigestAlgorithmSet()
    {
        set = new DerSequence(false);
    }

    /**
     * Reads a set.
     *
     * @throws ParseException when an element is no AlgorithmIdentifier
     */
    public DigestAlgorithmSet(DerSequence set) throws ParseException
    {
        this.set = set;
        for (int i = 0; i < set.size(); i++)
        {
            if (!(set.get(i) instanceof DerSequence))
                throw new ParseException("digest algorithm is no SEQUENCE", (int) set.get(i).getStartPosition());
            algorithms.add(new AlgorithmIdentifier((DerSequence) set.get(i)));
        }
    }

    /**
     * @return the number of algorithms
     */
    public int size()
    {
        return algorithms.size();
    }

    /**
     * @return the algorithm at the index
     */
    public AlgorithmIdentifier get(int index)
    {
        return algorithms.get(index);
    }

    /**
     * Adds an algorithm.
     */
    public void add(AlgorithmIdentifier algorithm)
    {
        algorithms.add(algorithm);
        set.add(algorithm);
    }

    @Override
    boolean isUnchanged()
    {
        return set.isUnchanged();
    }

    @Override
    protected byte[] derEncoding()
    {
        byte[] enc = set.derEncoding();
        headerLength = set.headerLength;
        return enc;
    }

    @Override
    public String format(String indent, boolean indentFirst) throws ParseException
    {
        StringBuilder sb = new StringBuilder(indentFirst ? indent : "").append("{\n");
        for (AlgorithmIdentifier a : algorithms)
            sb.append(a.format(indent + "    ", true)).append('\n');
        return sb.append(indent).append('}').toString();
    }
}
