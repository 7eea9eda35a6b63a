package seltato;

/**
 * Error while encrypting or decrypting CMS content.
 */
public class CipherException extends Exception
{
    /**
     * @param message the error text
     */
    public CipherException(String message)
    {
        super(message);
    }
}
