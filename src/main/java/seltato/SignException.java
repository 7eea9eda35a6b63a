package seltato;

/**
 * Error of a signing unit.
 */
public class SignException extends Exception
{
    private final int code;

    private final boolean fatal;

    /**
     * @param fatal whether the signing unit cannot go on
     * @param message the error text
     */
    public SignException(boolean fatal, String message)
    {
        this(0, fatal, message);
    }

    /**
     * @param code the error code
     * @param fatal whether the signing unit cannot go on
     * @param message the error text
     */
    public SignException(int code, boolean fatal, String message)
    {
        super(message);
        this.code = code;
        this.fatal = fatal;
    }

    /**
     * @return the error code, 0 if none was given
     */
    public int getCode()
    {
        return code;
    }

    /**
     * @return whether the signing unit cannot go on
     */
    public boolean isFatal()
    {
        return fatal;
    }
}
