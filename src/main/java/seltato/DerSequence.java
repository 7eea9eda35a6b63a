package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ASN.1 SEQUENCE or SET. One that was read keeps its original encoding until it is changed.
 */
public class DerSequence extends Asn1Object
{
    private final boolean sequence;

    private final List<Asn1Object> elements;

    private boolean changed;

    /**
     * Creates an empty SEQUENCE (true) or SET (false).
     */
    public DerSequence(boolean sequence)
    {
        this(sequence, new ArrayList<>());
    }

    DerSequence(boolean sequence, List<Asn1Object> elements)
    {
        this.sequence = sequence;
        this.elements = elements;
    }

    /**
     * Appends an element.
     */
    public void add(Asn1Object element)
    {
        elements.add(element);
        changed = true;
    }

    /**
     * Inserts an element at the index.
     */
    public void add(Asn1Object element, int index)
    {
        elements.add(index, element);
        changed = true;
    }

    /**
     * Replaces the element at the index.
     */
    public void replace(Asn1Object element, int index)
    {
        elements.set(index, element);
        changed = true;
    }

    /**
     * @return the element at the index
     */
    public Asn1Object get(int index)
    {
        return elements.get(index);
    }

    /**
     * @return the number of elements
     */
    public int size()
    {
        return elements.size();
    }

    /**
     * A sequence is unchanged while it holds the elements it was read with, and each element that holds others
     * is unchanged too.
     */
    @Override
    boolean isUnchanged()
    {
        if (changed || encoding == null)
            return false;
        for (Asn1Object e : elements)
            if ((e instanceof DerSequence || e instanceof Asn1Tagged) && !e.isUnchanged())
                return false;
        return true;
    }

    /**
     * The original encoding while nothing has changed; otherwise the DER encoding of the elements, a SET's
     * elements in the order of their encodings.
     */
    @Override
    protected byte[] derEncoding()
    {
        if (isUnchanged())
            return encoding;
        byte[][] parts = new byte[elements.size()][];
        for (int i = 0; i < parts.length; i++)
            parts[i] = encodingOf(elements.get(i));
        if (!sequence)
            Arrays.sort(parts, Arrays::compareUnsigned);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        setEncoding(sequence ? 0x30 : 0x31, out.toByteArray());
        return encoding;
    }

    static byte[] encodingOf(Asn1Object element)
    {
        try
        {
            return element.getEncoded();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public byte[] getEncoded()
    {
        return derEncoding().clone();
    }

    @Override
    public String format(String indent, boolean indentFirst) throws ParseException
    {
        StringBuilder sb = new StringBuilder();
        if (indentFirst)
            sb.append(indent);
        sb.append(sequence ? "SEQUENCE {\n" : "SET {\n");
        for (Asn1Object e : elements)
            sb.append(e.format(indent + "    ", true)).append('\n');
        return sb.append(indent).append('}').toString();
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
            return (sequence ? "SEQUENCE" : "SET") + " of " + elements.size();
        }
    }
}
