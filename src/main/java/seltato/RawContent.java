package seltato;

/**
 * Content of any type, kept as its encoding.
 */
public class RawContent extends Asn1Object
{
    /**
     * @param encoded the content's encoding
     */
    public RawContent(byte[] encoded)
    {
        encoding = encoded.clone();
    }

    @Override
    public String format(String indent, boolean indentFirst)
    {
        return (indentFirst ? indent : "") + Hex.toHex(encoding);
    }
}
