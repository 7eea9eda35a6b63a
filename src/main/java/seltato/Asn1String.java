/*
 * Holds the text of a character string. Values built in code are always UTF8String. Values read
 * from data are decoded from their contents with the charset that their tag selects.
 */
package seltato;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * An ASN.1 character string: UTF8String when built, any string type when read.
 */
public class Asn1String extends Asn1Object
{
    private String value;

    /**
     * Creates a UTF8String.
     */
    public Asn1String(String value)
    {
        this.value = value;
        setEncoding(0x0C, value.getBytes(StandardCharsets.UTF_8));
    }

    Asn1String()
    {
    }

    @Override
    void decoded(int contentLength)
    {
        Charset cs;
        // Only the low five bits of the first octet are checked. 0x0C maps to UTF-8, 0x1E
        // (BMPString) to UTF-16BE and 0x1C (UniversalString) to UTF-32BE. Every other string tag
        // that the reader sends here is read as ISO-8859-1, one character per byte.
        switch (encoding[0] & 0x1F)
        {
            case 0x0C:
                cs = StandardCharsets.UTF_8;
                break;
            case 0x1E:
                cs = StandardCharsets.UTF_16BE;
                break;
            case 0x1C:
                cs = Charset.forName("UTF-32BE");
                break;
            default:
                cs = StandardCharsets.ISO_8859_1;
        }
        value = new String(contents(), cs);
    }

    /**
     * @return the text
     */
    public String getString()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
