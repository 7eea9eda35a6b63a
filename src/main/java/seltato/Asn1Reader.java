/*
 * Decodes one value, recursively, from a byte array. parseAt reads the identifier and the length.
 * For a constructed value it then parses children up to the definite end, or up to the two zero
 * end-of-contents octets. Each object gets a copy of its exact bytes, its header length and its
 * absolute position, and then its decoded hook interprets the contents. byteAt turns every read
 * past the current limit into a ParseException.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes DER and BER (with indefinite lengths) into {@link Asn1Object} trees.
 */
public final class Asn1Reader
{
    private Asn1Reader()
    {
    }

    /**
     * Reads the first value of a stream; the stream is read to its end.
     */
    public static Asn1Object read(InputStream in) throws IOException, ParseException
    {
        // The whole stream is buffered. Any bytes after the first value are ignored.
        return read(in.readAllBytes());
    }

    /**
     * Reads the value that starts at the first byte of data.
     *
     * @throws ParseException when the data is no valid encoding
     */
    public static Asn1Object read(byte[] data) throws ParseException
    {
        return read(data, 0);
    }

    /**
     * Reads the value that starts at the first byte of data, as {@link #read(byte[])}.
     */
    public static Asn1Object parse(byte[] data) throws ParseException
    {
        return read(data, 0);
    }

    /**
     * Reads the value at the start of data; the positions of the values count from base.
     */
    static Asn1Object read(byte[] data, long base) throws ParseException
    {
        // The end offset of the top value is discarded, so trailing bytes are never checked.
        int[] end = new int[1];
        return parseAt(data, 0, data.length, base, end);
    }

    private static Asn1Object parseAt(byte[] data, int pos, int limit, long base, int[] endOut) throws ParseException
    {
        int p = pos;
        // Bit 0x20 marks a constructed value. The low five bits hold the tag number.
        int id = byteAt(data, p++, limit);
        boolean constructed = (id & 0x20) != 0;
        int tagNo = id & 0x1F;
        // High-tag-number form uses base-128 digits with a continuation bit. For example, 0x1F
        // 0x81 0x00 gives (1 << 7) | 0 = 128.
        if (tagNo == 0x1F)
        {
            tagNo = 0;
            int b;
            do
            {
                b = byteAt(data, p++, limit);
                tagNo = (tagNo << 7) | (b & 0x7F);
            }
            while ((b & 0x80) != 0);
        }
        int lenByte = byteAt(data, p++, limit);
        int contentEnd;
        List<Asn1Object> children = constructed ? new ArrayList<>() : null;
        int contentStart;
        // 0x80 announces an indefinite length. Only a constructed value may use it.
        if (lenByte == 0x80)
        {
            if (!constructed)
                throw new ParseException("indefinite length of a primitive value", p);
            contentStart = p;
            int[] childEnd = new int[1];
            // contentEnd stops before the 00 00 terminator, while endOut skips past it. The stored
            // encoding therefore includes the terminator, but the content length passed to decoded
            // excludes it.
            while (!(byteAt(data, p, limit) == 0 && byteAt(data, p + 1, limit) == 0))
            {
                children.add(parseAt(data, p, limit, base, childEnd));
                p = childEnd[0];
            }
            contentEnd = p;
            endOut[0] = p + 2;
        }
        else
        {
            long len = lenByte;
            // In the long form, the low seven bits count the length octets, at most four. The
            // length is held in a long so that four octets cannot turn negative. For example, 0x82
            // 0x01 0x00 gives 256.
            if (lenByte > 0x80)
            {
                int n = lenByte & 0x7F;
                if (n > 4)
                    throw new ParseException("length of " + n + " octets", p);
                len = 0;
                for (int i = 0; i < n; i++)
                    len = (len << 8) | byteAt(data, p++, limit);
            }
            contentStart = p;
            // This check keeps contentEnd within the limit, so the cast to int cannot overflow.
            if (len > limit - p)
                throw new ParseException("length " + len + " beyond the end of the data", p);
            contentEnd = (int) (p + len);
            endOut[0] = contentEnd;
            if (constructed)
            {
                int[] childEnd = new int[1];
                while (p < contentEnd)
                {
                    // Children are limited to contentEnd, so a child whose length overruns its
                    // parent fails instead of reading the next sibling.
                    children.add(parseAt(data, p, contentEnd, base, childEnd));
                    p = childEnd[0];
                }
            }
        }
        Asn1Object obj = create(id, tagNo, constructed, children);
        obj.encoding = new byte[endOut[0] - pos];
        System.arraycopy(data, pos, obj.encoding, 0, obj.encoding.length);
        obj.headerLength = contentStart - pos;
        // base lets a fragment that is parsed again, such as a retagged Asn1Tagged body, report
        // offsets in the outer data.
        obj.startPosition = base + pos;
        // This runs last because subclasses read contents(), which depends on the encoding and
        // header length set just above.
        obj.decoded(contentEnd - contentStart);
        return obj;
    }

    private static int byteAt(byte[] data, int p, int limit) throws ParseException
    {
        if (p >= limit)
            throw new ParseException("unexpected end of the data", p);
        return data[p] & 0xFF;
    }

    private static Asn1Object create(int id, int tagNo, boolean constructed, List<Asn1Object> children)
        throws ParseException
    {
        // Any class bits other than universal (application, context-specific or private) give an
        // Asn1Tagged.
        if ((id & 0xC0) != 0)
            return new Asn1Tagged(tagNo, constructed, children);
        switch (tagNo)
        {
            case 0x10:
            case 0x11:
                if (!constructed)
                    throw new ParseException("primitive SEQUENCE or SET", 0);
                return new DerSequence(tagNo == 0x10, children);
            case 0x02:
            case 0x0A:
                return new Asn1Integer();
            case 0x04:
                return new OctetString(children);
            case 0x05:
                return new Asn1Null();
            case 0x06:
                return new ObjectIdentifier();
            case 0x17:
            case 0x18:
                return new Asn1Time();
            case 0x0C:
            case 0x12:
            case 0x13:
            case 0x14:
            case 0x16:
            case 0x1A:
            case 0x1C:
            case 0x1E:
                return new Asn1String();
            default:
                // Unlisted universal types, such as BIT STRING, keep only their raw encoding.
                return new Asn1Value();
        }
    }
}
