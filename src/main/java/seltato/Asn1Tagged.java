package seltato;

import java.text.ParseException;
import java.util.List;

/**
 * A context-specific tagged value [n], EXPLICIT or IMPLICIT.
 */
public class Asn1Tagged extends Asn1Object
{
    private final int tagNo;

    private final boolean implicit;

    private Asn1Object object;

    private List<Asn1Object> children;

    private boolean changed;

    /**
     * Tags a value.
     *
     * @param object the value
     * @param tagNo the tag number
     * @param implicit true for IMPLICIT, which replaces the value's own tag, false for EXPLICIT, which wraps it
     */
    public Asn1Tagged(Asn1Object object, int tagNo, boolean implicit)
    {
        this.object = object;
        this.tagNo = tagNo;
        this.implicit = implicit;
        changed = true;
    }

    /**
     * A tagged value that was read; a changed first child re-encodes inside it as an EXPLICIT one, a value set
     * later replaces its contents as an IMPLICIT one.
     */
    Asn1Tagged(int tagNo, boolean constructed, List<Asn1Object> children)
    {
        this.tagNo = tagNo;
        this.implicit = true;
        this.children = children;
    }

    /**
     * @return the tag number
     */
    public int getTagNo()
    {
        return tagNo;
    }

    /**
     * @return the value inside an EXPLICIT tag, null for a primitive tagged value that was read
     */
    public Asn1Object getObject()
    {
        if (object == null && children != null && !children.isEmpty())
            object = children.get(0);
        return object;
    }

    /**
     * @return the value inside an EXPLICIT tag, as {@link #getObject()}
     */
    public Asn1Object getContent()
    {
        return getObject();
    }

    /**
     * Reads the tagged contents as an IMPLICIT value of a universal type.
     *
     * @param universalTag the universal tag number, e.g. 16 for SEQUENCE or 4 for OCTET STRING
     * @throws ParseException when the contents are no valid value of that type
     */
    public Asn1Object getObject(int universalTag) throws ParseException
    {
        byte[] enc = derEncoding();
        int idLength = 1;
        if ((enc[0] & 0x1F) == 0x1F)
            while ((enc[idLength++] & 0x80) != 0)
                ;
        byte[] retagged = new byte[enc.length - idLength + 1];
        retagged[0] = (byte) (universalTag | (enc[0] & 0x20));
        System.arraycopy(enc, idLength, retagged, 1, enc.length - idLength);
        return Asn1Reader.read(retagged, startPosition);
    }

    /**
     * Replaces the tagged value.
     */
    public void setObject(Asn1Object object)
    {
        this.object = object;
        children = null;
        changed = true;
    }

    @Override
    boolean isUnchanged()
    {
        if (changed || encoding == null)
            return false;
        return !(object instanceof DerSequence || object instanceof Asn1Tagged) || object.isUnchanged();
    }

    @Override
    protected byte[] derEncoding()
    {
        if (isUnchanged())
            return encoding;
        byte[] inner = DerSequence.encodingOf(object);
        if (implicit && children == null)
        {
            byte[] enc = inner.clone();
            enc[0] = (byte) (0x80 | (inner[0] & 0x20) | tagNo);
            encoding = enc;
            headerLength = object.headerLength;
        }
        else
            setEncoding(0xA0 | tagNo, inner);
        return encoding;
    }

    @Override
    public String format(String indent, boolean indentFirst) throws ParseException
    {
        Asn1Object inner = implicit && children == null ? null : getObject();
        String head = (indentFirst ? indent : "") + "[" + tagNo + "] ";
        return inner == null ? head + Hex.toHex(contents()) : head + inner.format(indent, false);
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
            return "[" + tagNo + "]";
        }
    }
}
