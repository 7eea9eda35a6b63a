package seltato;

/**
 * A signature or certificate could not be verified.
 */
public class VerificationException extends Exception
{
    /**
     * @param message the error text
     */
    public VerificationException(String message)
    {
        super(message);
    }
}
