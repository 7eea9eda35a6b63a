package seltato;

/**
 * Error of a signature state or signature data source.
 */
public class SignatureException extends Exception
{
    /**
     * @param message the error text
     */
    public SignatureException(String message)
    {
        super(message);
    }
}
