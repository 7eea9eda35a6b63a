package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * SignedAttributes ::= SET SIZE (1..MAX) OF Attribute of a SignerInfo; the unsigned attributes take the same form.
 * Attributes read become the classes that know them: {@link ContentTimeStamp}, {@link CounterSignatures} and
 * {@link ArchiveTimeStamp}. A set that was read keeps the bytes it was read with, the bytes its signature covers.
 */
public class SignedAttributes extends Asn1Object
{
    static final byte[] ARCHIVE_TIME_STAMP_V3 = ObjectIdentifier.oid("0.4.0.1733.2.4");

    private final List<Asn1Attribute> attributes = new ArrayList<>();

    private byte[] read;

    /** Creates an empty set. */
    public SignedAttributes()
    {
    }

    /**
     * Reads a SET OF Attribute.
     *
     * @throws ParseException when an attribute is not valid
     */
    SignedAttributes(DerSequence set) throws ParseException
    {
        for (int i = 0; i < set.size(); i++)
        {
            DerSequence a = (DerSequence) set.get(i);
            ObjectIdentifier type = (ObjectIdentifier) a.get(0);
            DerSequence values = (DerSequence) a.get(1);
            if (type.matches(ObjectIdentifier.CONTENT_TIME_STAMP))
                attributes.add(new ContentTimeStamp(values));
            else if (type.matches(ObjectIdentifier.COUNTER_SIGNATURE))
                attributes.add(new CounterSignatures(values));
            else if (type.matches(ARCHIVE_TIME_STAMP_V3))
                attributes.add(new ArchiveTimeStamp(values, i));
            else
                attributes.add(new Asn1Attribute(type, values));
        }
        read = set.derEncoding();
        headerLength = set.headerLength;
        startPosition = set.getStartPosition();
    }

    /**
     * Adds an attribute.
     */
    public void add(Asn1Attribute attribute)
    {
        attributes.add(attribute);
        read = null;
    }

    /**
     * @return the number of attributes
     */
    public int size()
    {
        return attributes.size();
    }

    /**
     * @return the attribute at the index, in the order read or added
     */
    public Asn1Attribute get(int index)
    {
        return attributes.get(index);
    }

    /**
     * @return the first attribute of the type, or null
     */
    Asn1Attribute find(byte[] type)
    {
        for (Asn1Attribute a : attributes)
            if (a.getAttributeType().matches(type))
                return a;
        return null;
    }

    /**
     * @return all attributes of the type
     */
    List<Asn1Attribute> findAll(byte[] type)
    {
        List<Asn1Attribute> result = new ArrayList<>();
        for (Asn1Attribute a : attributes)
            if (a.getAttributeType().matches(type))
                result.add(a);
        return result;
    }

    @Override
    protected byte[] derEncoding()
    {
        return read != null ? read : sorted();
    }

    private byte[] sorted()
    {
        DerSequence set = new DerSequence(false);
        for (Asn1Attribute a : attributes)
            set.add(a);
        byte[] enc = set.derEncoding();
        headerLength = set.headerLength;
        return enc;
    }

    @Override
    public byte[] getEncoded()
    {
        return derEncoding().clone();
    }

    /**
     * @return the encoding a signature covers: the SET as read, or as DER for a set built here
     */
    public byte[] getDigestValue()
    {
        return getEncoded();
    }

    /**
     * @return the DER encoding of the set, which differs from {@link #getDigestValue()} where the set was read in
     *         another order or form
     */
    public byte[] getAltDigestValue()
    {
        return sorted();
    }

    /**
     * Writes the set.
     *
     * @param implicitTag true to write it with the [0] IMPLICIT tag it has in a SignerInfo, false as a SET
     */
    public void writeTo(OutputStream out, boolean implicitTag) throws IOException
    {
        byte[] enc = getEncoded();
        if (implicitTag)
            enc[0] = (byte) 0xA0;
        out.write(enc);
    }

    @Override
    public String format(String indent, boolean indentFirst) throws ParseException
    {
        StringBuilder sb = new StringBuilder(indentFirst ? indent : "").append("{\n");
        for (Asn1Attribute a : attributes)
            sb.append(a.format(indent + "    ", true)).append('\n');
        return sb.append(indent).append('}').toString();
    }
}
