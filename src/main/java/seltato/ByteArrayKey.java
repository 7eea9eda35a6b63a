package seltato;

import java.util.Arrays;

/**
 * A byte array as a key of hash sets and maps: equal by content.
 */
public final class ByteArrayKey
{
    private final byte[] bytes;

    /**
     * @param bytes the bytes, kept as given
     */
    public ByteArrayKey(byte[] bytes)
    {
        this.bytes = bytes;
    }

    /**
     * @return the bytes
     */
    public byte[] getBytes()
    {
        return bytes;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ByteArrayKey && Arrays.equals(bytes, ((ByteArrayKey) obj).bytes);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(bytes);
    }
}
