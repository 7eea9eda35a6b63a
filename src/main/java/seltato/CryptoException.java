package seltato;

/**
 * General cryptographic error with a numeric code, e.g. of the OCSP check or the OID resolver.
 */
public class CryptoException extends Exception
{
    private final int code;

    /**
     * @param message the error text
     */
    public CryptoException(String message)
    {
        this(0, message);
    }

    /**
     * @param code the error code
     * @param message the error text
     */
    public CryptoException(int code, String message)
    {
        super(message);
        this.code = code;
    }

    /**
     * @return the error code, 0 if none was given
     */
    public int getCode()
    {
        return code;
    }

    /**
     * @return the error code, as {@link #getCode()}
     */
    public int getErrorCode()
    {
        return code;
    }
}
