package seltato;

import java.util.Date;

/**
 * The dates from which the hash and the signature algorithm of a signature are no longer suitable
 * ({@link AlgorithmPolicy}); null where no end is known.
 */
public class ExpirationDates
{
    private final Date hashExpiry;

    private final Date signatureExpiry;

    /**
     * @param hashExpiry the expiry of the hash algorithm, or null
     * @param signatureExpiry the expiry of the signature algorithm with its key length, or null
     */
    public ExpirationDates(Date hashExpiry, Date signatureExpiry)
    {
        this.hashExpiry = hashExpiry;
        this.signatureExpiry = signatureExpiry;
    }

    @Override
    public String toString()
    {
        return "hash algorithm until " + hashExpiry + ", signature algorithm until " + signatureExpiry;
    }
}
