package seltato;

/**
 * Where the signer's PKCS#12 key store is and its password.
 */
public class SignerConfig
{
    private final String keyStore;

    private final char[] password;

    /**
     * @param keyStore the path of the PKCS#12 key store
     * @param password the password of the key store and its keys
     */
    public SignerConfig(String keyStore, char[] password)
    {
        this.keyStore = keyStore;
        this.password = password;
    }

    /**
     * @return the path of the PKCS#12 key store
     */
    public String getKeyStore()
    {
        return keyStore;
    }

    /**
     * @return the password of the key store and its keys
     */
    public char[] getPassword()
    {
        return password;
    }
}
