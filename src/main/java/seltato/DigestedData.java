/*
 * Wraps a parsed DER sequence as a DigestedData, reading the digest algorithm, encapsulated
 * ContentInfo and digest from elements 1 to 3 when constructed; element 0, the version, is never
 * read. Encoding and the unchanged check pass through to the wrapped sequence, and format prints
 * the three fields as an indented block.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * DigestedData ::= SEQUENCE { version, digestAlgorithm, encapContentInfo ContentInfo, digest OCTET STRING } of
 * RFC 5652.
 */
public class DigestedData extends Asn1Object
{
    private final DerSequence sequence;

    private final AlgorithmIdentifier digestAlgorithm;

    private final ContentInfo contentInfo;

    private final byte[] digest;

    /**
     * Reads a DigestedData.
     *
     * @throws ParseException when it is not valid
     */
    public DigestedData(DerSequence sequence) throws ParseException
    {
        this.sequence = sequence;
        // An element of another type makes its cast throw ClassCastException, not ParseException.
        digestAlgorithm = new AlgorithmIdentifier((DerSequence) sequence.get(1));
        contentInfo = new ContentInfo((DerSequence) sequence.get(2));
        try
        {
            digest = ((OctetString) sequence.get(3)).getOctets();
        }
        catch (IOException e)
        {
            // A failure reading the octets becomes a ParseException at the sequence's start
            // offset.
            throw new ParseException(e.getMessage(), (int) sequence.getStartPosition());
        }
        // Copying these makes this wrapper report the same position as its sequence.
        headerLength = sequence.headerLength;
        startPosition = sequence.getStartPosition();
    }

    @Override
    boolean isUnchanged()
    {
        return sequence.isUnchanged();
    }

    @Override
    protected byte[] derEncoding()
    {
        return sequence.derEncoding();
    }

    @Override
    public String format(String indent, boolean indentFirst) throws ParseException
    {
        // Fields sit four spaces deeper than the enclosing braces.
        String in = indent + "    ";
        return (indentFirst ? indent : "") + "{\n" + in + "digest algorithm = " + digestAlgorithm.format(in, false)
            + '\n' + in + "content info =\n" + contentInfo.toStringIndented(in, true) + '\n' + in + "digest = "
            + Hex.toHex(digest) + '\n' + indent + "}";
    }
}
