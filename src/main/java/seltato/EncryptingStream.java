package seltato;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;

/**
 * Encrypts what is written to it in CBC mode and writes the result to the wrapped stream. The IV is not written.
 */
public class EncryptingStream extends FilterOutputStream
{
    private final boolean leaveOpen;

    /** The cipher, null while a subclass still waits for the IV. */
    protected Cipher cipher;

    /**
     * @param out the stream that receives the result
     * @param algorithm the cipher with its key
     * @param iv the IV, one block
     * @param noPadding true to leave out the PKCS#5 padding (the data is then whole blocks)
     * @param leaveOpen true to leave the wrapped stream open on close
     * @throws CipherException when the JDK rejects the key or the IV
     */
    public EncryptingStream(OutputStream out, CipherAlgorithm algorithm, byte[] iv, boolean noPadding,
        boolean leaveOpen) throws CipherException
    {
        this(out, leaveOpen);
        cipher = algorithm.createCipher(Cipher.ENCRYPT_MODE, iv, noPadding);
    }

    /**
     * For subclasses that set the cipher later.
     */
    protected EncryptingStream(OutputStream out, boolean leaveOpen)
    {
        super(out);
        this.leaveOpen = leaveOpen;
    }

    @Override
    public void write(int b) throws IOException
    {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        byte[] result = cipher.update(b, off, len);
        if (result != null)
            out.write(result);
    }

    /**
     * Writes the last block (with the padding) and closes the wrapped stream unless it is to be left open.
     *
     * @throws IOException when the data does not fill whole blocks or its padding is wrong
     */
    @Override
    public void close() throws IOException
    {
        try
        {
            out.write(cipher.doFinal());
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        finally
        {
            if (!leaveOpen)
                out.close();
        }
    }
}
