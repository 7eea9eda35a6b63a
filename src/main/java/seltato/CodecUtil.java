package seltato;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 decoding.
 */
public final class CodecUtil
{
    private CodecUtil()
    {
    }

    /**
     * @param base64 Base64 text; line breaks and other white space are skipped
     * @return the decoded bytes
     * @throws IOException when the text is no valid Base64
     */
    public static byte[] decode(String base64) throws IOException
    {
        try
        {
            return Base64.getMimeDecoder().decode(base64);
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("invalid Base64: " + e.getMessage(), e);
        }
    }
}
