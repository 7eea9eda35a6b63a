package seltato;

/**
 * Error while encrypting or decrypting CMS content.
 */
public class CryptoException2 extends Exception
{
    /**
     * @param message the error text
     */
    public CryptoException2(String message)
    {
        super(message);
    }
}
