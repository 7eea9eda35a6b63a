package seltato;

import java.text.ParseException;
import java.util.Arrays;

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
     * @return for each value, in order, the encoding of the attribute type followed by that of the value
     */
    public byte[][] getValueEncodings()
    {
        byte[] typeEncoding = DerSequence.encodingOf(type);
        byte[][] result = new byte[values.size()][];
        for (int i = 0; i < result.length; i++)
        {
            byte[] value = DerSequence.encodingOf(values.get(i));
            result[i] = Arrays.copyOf(typeEncoding, typeEncoding.length + value.length);
            System.arraycopy(value, 0, result[i], typeEncoding.length, value.length);
        }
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
