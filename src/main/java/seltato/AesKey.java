package seltato;

/**
 * An AES key of 16, 24 or 32 bytes.
 */
public class AesKey extends CipherAlgorithm
{
    /**
     * @param key the key octets
     */
    public AesKey(byte[] key)
    {
        super("AES", 16);
        setEncryptKey(key);
    }
}
