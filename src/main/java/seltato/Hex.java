package seltato;

/**
 * Hexadecimal encoding of bytes.
 */
public final class Hex
{
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex()
    {
    }

    /**
     * @return the bytes as upper case hexadecimal digits, two a byte
     */
    public static String toHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
        return sb.toString();
    }

    /**
     * @return the bytes as hexadecimal digits, as {@link #toHex(byte[])}
     */
    public static String encode(byte[] bytes)
    {
        return toHex(bytes);
    }

    /**
     * @param hex hexadecimal digits, two a byte; white space is skipped
     * @return the bytes they stand for
     * @throws IllegalArgumentException for a character that is no digit or an odd count of digits
     */
    public static byte[] decode(String hex)
    {
        String s = hex.replaceAll("\\s", "");
        if (s.length() % 2 != 0)
            throw new IllegalArgumentException("odd number of hex digits");
        byte[] result = new byte[s.length() / 2];
        for (int i = 0; i < result.length; i++)
        {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException("not a hex digit in " + hex);
            result[i] = (byte) ((hi << 4) | lo);
        }
        return result;
    }
}
