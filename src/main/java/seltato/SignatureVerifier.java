package seltato;

import java.util.Date;
import java.util.Vector;

/**
 * A signature algorithm (RSA or ECDSA), checked with its key length against {@link AlgorithmPolicy}.
 */
public interface SignatureVerifier
{
    /**
     * Checks that the algorithm with the key length was suitable at the time of the signature; the arguments are
     * those of {@link HashAlgorithm#verify}.
     *
     * @param keyLen the key length in bits
     * @param keyLenFull the field size in bits of an EC key, -1 for RSA
     */
    void verify(Date exeDate, Date exeTime, boolean abstractSig, int keyLen, int keyLenFull, boolean strict,
        Vector<CheckEvent> issues) throws VerificationException;

    /**
     * @return the date from which the algorithm with the key length is no longer suitable, or null
     */
    Date computeExpirationDates(int keyLen, int keyLenFull);
}
