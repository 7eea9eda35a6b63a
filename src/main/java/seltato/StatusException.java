package seltato;

/**
 * An error that carries the status a validation ends with.
 */
public class StatusException extends Exception
{
    private final int status;

    /**
     * @param status the resulting status
     * @param message the error text
     */
    public StatusException(int status, String message)
    {
        super(message);
        this.status = status;
    }

    /**
     * @return the resulting status
     */
    public int getStatus()
    {
        return status;
    }
}
