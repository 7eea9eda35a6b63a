package seltato;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Tells the format of a signature from its first bytes: a PDF document, a ZIP container, an XML document, or
 * otherwise (CMS).
 */
public final class SignatureFormats
{
    private SignatureFormats()
    {
    }

    /**
     * @return whether the data are a PDF document: its header "%PDF-" lies within the first 1024 bytes, and they
     *     do not begin as a ZIP container
     */
    public static boolean isPdf(byte[] data)
    {
        if (isContainer(data))
            return false;
        byte[] header = "%PDF-".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i <= Math.min(1024, data.length) - header.length; i++)
        {
            int j = 0;
            while (j < header.length && data[i + j] == header[j])
                j++;
            if (j == header.length)
                return true;
        }
        return false;
    }

    /**
     * @return whether the data are a ZIP container: they begin with a local file header "PK\3\4"
     */
    public static boolean isContainer(byte[] data)
    {
        return data.length >= 4 && data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4;
    }

    /**
     * @param data the data
     * @param charset the encoding of the data, or null for UTF-8 (a byte order mark is skipped)
     * @return whether the data are an XML document: the first character after white space is '&lt;'
     */
    public static boolean isXml(byte[] data, Charset charset)
    {
        String head = new String(data, 0, Math.min(data.length, 64),
            null == charset ? StandardCharsets.UTF_8 : charset).replace("\uFEFF", "").trim();
        return head.startsWith("<");
    }
}
