package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * The root of all ASN.1 values. A value read by {@link Asn1Reader} keeps its original encoding and its position in
 * the data it was read from, so that it encodes to the same bytes again.
 */
public abstract class Asn1Object
{
    /** The whole encoding (identifier, length and contents octets), or null while it is not known. */
    protected byte[] encoding;

    /** The number of identifier and length octets at the start of {@link #encoding}. */
    protected int headerLength;

    /** The offset of the value in the data it was read from, 0 for a value built in code. */
    protected long startPosition;

    /**
     * Sets the encoding of a value built in code from its identifier octet and contents.
     */
    protected final void setEncoding(int identifier, byte[] contents)
    {
        encoding = encode(identifier, contents);
        headerLength = encoding.length - contents.length;
    }

    /**
     * @return the DER encoding of one value with a definite length
     */
    protected static byte[] encode(int identifier, byte[] contents)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(contents.length + 6);
        out.write(identifier);
        int len = contents.length;
        if (len < 0x80)
            out.write(len);
        else
        {
            int n = (32 - Integer.numberOfLeadingZeros(len) + 7) / 8;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
                out.write(len >>> (8 * i));
        }
        out.write(contents, 0, len);
        return out.toByteArray();
    }

    /**
     * @return a copy of the contents octets of a definite-length encoding
     */
    protected byte[] contents()
    {
        byte[] enc = derEncoding();
        byte[] result = new byte[enc.length - headerLength];
        System.arraycopy(enc, headerLength, result, 0, result.length);
        return result;
    }

    /**
     * Called by {@link Asn1Reader} once the encoding of a value read is set, to interpret its contents.
     *
     * @param contentLength the number of contents octets
     * @throws ParseException when the contents are not valid for the type
     */
    void decoded(int contentLength) throws ParseException
    {
    }

    /**
     * @return whether this value still has the encoding it was read with
     */
    boolean isUnchanged()
    {
        return encoding != null;
    }

    /**
     * @return the encoding without a checked exception; subclasses that build it on demand override this
     */
    protected byte[] derEncoding()
    {
        return encoding;
    }

    /**
     * @return the whole encoding of this value
     * @throws IOException when it cannot be encoded
     */
    public byte[] getEncoded() throws IOException
    {
        return derEncoding().clone();
    }

    /**
     * Writes the whole encoding of this value.
     */
    public void writeTo(OutputStream out) throws IOException
    {
        out.write(getEncoded());
    }

    /**
     * Writes the whole encoding of this value, as {@link #writeTo(OutputStream)}.
     */
    public void encode(OutputStream out) throws IOException
    {
        writeTo(out);
    }

    /**
     * @return the length of the whole encoding in bytes
     */
    public long getLength()
    {
        byte[] enc = derEncoding();
        return enc == null ? 0 : enc.length;
    }

    /**
     * @return the length of the contents octets in bytes
     */
    public long getDerLength()
    {
        return getLength() - headerLength;
    }

    /**
     * @return the offset of this value in the data it was read from
     */
    public long getOffset()
    {
        return startPosition;
    }

    /**
     * @return the offset of this value in the data it was read from, as {@link #getOffset()}
     */
    public long getStartPosition()
    {
        return startPosition;
    }

    /**
     * @return the offset just behind this value in the data it was read from
     */
    public long getEndPosition()
    {
        return getStartPosition() + getLength();
    }

    /**
     * Converts the value to a human-readable text.
     *
     * @param indent the indentation of each line
     * @param indentFirst whether the first line is indented too
     */
    public String format(String indent, boolean indentFirst) throws ParseException
    {
        return (indentFirst ? indent : "") + toString();
    }

    /**
     * Converts the value to a human-readable text, as {@link #format(String, boolean)}.
     */
    public String toStringIndented(String indent, boolean addLeftSpace) throws ParseException
    {
        return format(indent, addLeftSpace);
    }
}
