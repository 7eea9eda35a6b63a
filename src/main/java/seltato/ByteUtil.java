package seltato;

import java.util.Arrays;
import java.util.List;

/**
 * Static helpers for byte arrays, arrays and lists.
 */
public final class ByteUtil
{
    private ByteUtil()
    {
    }

    /**
     * @return whether both arrays hold the same bytes; two nulls are equal, null and an array are not
     */
    public static boolean areEqual(byte[] a, byte[] b)
    {
        return Arrays.equals(a, b);
    }

    /**
     * @return whether both arrays hold the same bytes, as {@link #areEqual(byte[], byte[])}
     */
    public static boolean bytesEqual(byte[] a, byte[] b)
    {
        return areEqual(a, b);
    }

    /**
     * @param hex hexadecimal digits, two a byte
     * @return the bytes they stand for
     */
    public static byte[] hexToBytes(String hex)
    {
        return Hex.decode(hex);
    }

    /**
     * @return the bytes as upper case hexadecimal digits
     */
    public static String bytesToHex(byte[] bytes)
    {
        return Hex.toHex(bytes);
    }

    /**
     * @return a new array holding the elements of a, then those of b
     */
    public static <T> T[] concat(T[] a, T[] b)
    {
        T[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Appends all elements of src to dst, in order; nothing happens when either is null.
     */
    public static <T> void appendAll(List<? extends T> src, List<? super T> dst)
    {
        if (src != null && dst != null)
            dst.addAll(src);
    }

    /**
     * Inserts all elements of src into dst at the position pos, in order; nothing happens when either is null.
     */
    public static <T> void insertAll(List<? extends T> src, List<? super T> dst, int pos)
    {
        if (src != null && dst != null)
            dst.addAll(pos, src);
    }
}
