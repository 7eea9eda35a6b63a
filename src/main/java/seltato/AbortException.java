package seltato;

/**
 * A validation that was aborted, e.g. by the user.
 */
public class AbortException extends Exception
{
    /**
     * @param reason why the validation was aborted
     */
    public AbortException(String reason)
    {
        super(reason);
    }

    /**
     * @return why the validation was aborted
     */
    public String getReason()
    {
        return getMessage();
    }
}
