package seltato;

import java.text.ParseException;

/**
 * An algorithm that is unknown or not supported.
 */
public class SigningException extends ParseException
{
    private final String algorithm;

    /**
     * @param message the error text
     * @param algorithm the name or OID of the algorithm
     */
    public SigningException(String message, String algorithm)
    {
        super(message, 0);
        this.algorithm = algorithm;
    }

    /**
     * @return the name or OID of the algorithm
     */
    public String getAlgorithm()
    {
        return algorithm;
    }
}
