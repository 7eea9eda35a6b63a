package seltato;

/**
 * A signature verification ended with a negative result.
 */
public class VerificationFailedException extends VerificationException
{
    /**
     * @param message the error text
     */
    public VerificationFailedException(String message)
    {
        super(message);
    }
}
