package seltato;

import java.io.IOException;
import java.io.OutputStream;
import javax.crypto.Cipher;

/**
 * Decrypts what is written to it in CBC mode and writes the result to the wrapped stream. The first block written
 * is the IV.
 */
public class DecryptingStream extends EncryptingStream
{
    private final CipherAlgorithm algorithm;

    private final boolean noPadding;

    private final byte[] iv;

    private int ivLength;

    /**
     * @param out the stream that receives the result
     * @param algorithm the cipher with its key
     * @param noPadding true where the data has no PKCS#5 padding
     * @param leaveOpen true to leave the wrapped stream open on close
     */
    public DecryptingStream(OutputStream out, CipherAlgorithm algorithm, boolean noPadding, boolean leaveOpen)
    {
        super(out, leaveOpen);
        this.algorithm = algorithm;
        this.noPadding = noPadding;
        iv = new byte[algorithm.getBlockSize()];
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        if (cipher == null)
        {
            int n = Math.min(len, iv.length - ivLength);
            System.arraycopy(b, off, iv, ivLength, n);
            ivLength += n;
            if (ivLength < iv.length)
                return;
            off += n;
            len -= n;
            try
            {
                cipher = algorithm.createCipher(Cipher.DECRYPT_MODE, iv, noPadding);
            }
            catch (CipherException e)
            {
                throw new IOException(e.getMessage(), e);
            }
        }
        super.write(b, off, len);
    }
}
