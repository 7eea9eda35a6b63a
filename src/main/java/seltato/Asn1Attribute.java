package seltato;

import java.text.ParseException;

/**
 * Attribute ::= SEQUENCE { attrType OBJECT IDENTIFIER, attrValues SET OF AttributeValue } of CMS.
 */
public class Asn1Attribute extends Asn1Object
{
    private final ObjectIdentifier type;

    private final DerSequence values;

    /**
     * @param type the attribute type
     * @param values the SET of its values
     */
    public Asn1Attribute(ObjectIdentifier type, DerSequence values)
    {
        this.type = type;
        this.values = values;
        startPosition = values.getStartPosition();
    }

    /**
     * @return the attribute type
     */
    public ObjectIdentifier getAttributeType()
    {
        return type;
    }

    /**
     * @return the SET of values
     */
    public DerSequence getValues()
    {
        return values;
    }

    /**
     * @return the encoding of each value, in order
     */
    public byte[][] getValueEncodings()
    {
        byte[][] result = new byte[values.size()][];
        for (int i = 0; i < result.length; i++)
            result[i] = DerSequence.encodingOf(values.get(i));
        return result;
    }

    @Override
    protected byte[] derEncoding()
    {
        DerSequence seq = new DerSequence(true);
        seq.add(type);
        seq.add(values);
        return seq.derEncoding();
    }

    @Override
    public byte[] getEncoded()
    {
        return derEncoding();
    }

    @Override
    public String format(String indent, boolean indentFirst) throws ParseException
    {
        return (indentFirst ? indent : "") + "{\n" + type.format(indent + "    ", true) + "\n"
            + values.format(indent + "    ", true) + "\n" + indent + "}";
    }

    @Override
    public String toString()
    {
        try
        {
            return format("", false);
        }
        catch (ParseException e)
        {
            return type.toString();
        }
    }
}
