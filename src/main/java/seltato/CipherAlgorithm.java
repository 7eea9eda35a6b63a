package seltato;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher key for CBC mode, used by {@link EncryptingStream} and {@link DecryptingStream}; the cipher is
 * the JDK's.
 */
public abstract class CipherAlgorithm
{
    private final String name;

    private final int blockSize;

    /** The key octets, null while none is set. */
    protected byte[] key;

    /**
     * @param name the JDK name of the cipher
     * @param blockSize the block size in bytes
     */
    protected CipherAlgorithm(String name, int blockSize)
    {
        this.name = name;
        this.blockSize = blockSize;
    }

    /**
     * @return the block size in bytes, which is also the length of the IV
     */
    public int getBlockSize()
    {
        return blockSize;
    }

    /**
     * Sets the key to encrypt with.
     */
    public void setEncryptKey(byte[] key)
    {
        this.key = key.clone();
    }

    /**
     * Sets the key to decrypt with; CBC decryption takes the same key as encryption.
     */
    public void setDecryptKey(byte[] key)
    {
        setEncryptKey(key);
    }

    /**
     * @return the parameters of the cipher for the IV
     */
    protected AlgorithmParameterSpec parameters(byte[] iv)
    {
        return new IvParameterSpec(iv);
    }

    /**
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @param noPadding true to leave out the PKCS#5 padding
     * @return the cipher in CBC mode with the key and the IV
     * @throws CipherException when the JDK rejects the key or the IV
     */
    Cipher createCipher(int mode, byte[] iv, boolean noPadding) throws CipherException
    {
        try
        {
            Cipher cipher = Cipher.getInstance(name + "/CBC/" + (noPadding ? "NoPadding" : "PKCS5Padding"));
            cipher.init(mode, new SecretKeySpec(key, name), parameters(iv));
            return cipher;
        }
        catch (GeneralSecurityException e)
        {
            throw new CipherException(name + ": " + e.getMessage());
        }
    }
}
