package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;

/**
 * An ASN.1 OCTET STRING, primitive or (in BER) constructed from segments.
 */
public class OctetString extends Asn1Object
{
    private List<Asn1Object> segments;

    /**
     * @param octets the bytes
     */
    public OctetString(byte[] octets)
    {
        setEncoding(0x04, octets);
    }

    OctetString(List<Asn1Object> segments)
    {
        this.segments = segments;
    }

    /**
     * @return the bytes; those of all segments for a constructed string
     * @throws IOException when a segment is no OCTET STRING
     */
    public byte[] getOctets() throws IOException
    {
        if (segments == null)
            return contents();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Asn1Object s : segments)
        {
            if (!(s instanceof OctetString))
                throw new IOException("segment of an OCTET STRING is a " + s.getClass().getSimpleName());
            out.write(((OctetString) s).getOctets());
        }
        return out.toByteArray();
    }

    /**
     * Converts the bytes to text: hexadecimal digits, followed by the printable text when asked for.
     *
     * @param indent the indentation
     * @param addLeftSpace whether the text starts with the indentation
     * @param genUnicode whether the bytes are shown as UTF-8 text too
     */
    public String toStringIndented(String indent, boolean addLeftSpace, boolean genUnicode) throws ParseException
    {
        byte[] octets;
        try
        {
            octets = getOctets();
        }
        catch (IOException e)
        {
            throw new ParseException(e.getMessage(), (int) startPosition);
        }
        String s = (addLeftSpace ? indent : "") + Hex.toHex(octets);
        if (genUnicode)
            s += " \"" + new String(octets, StandardCharsets.UTF_8) + "\"";
        return s;
    }

    @Override
    public String format(String indent, boolean indentFirst) throws ParseException
    {
        return toStringIndented(indent, indentFirst, false);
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
            return "OCTET STRING";
        }
    }
}
