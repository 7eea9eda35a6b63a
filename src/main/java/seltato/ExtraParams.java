package seltato;

import java.util.Date;
import java.util.Vector;

/**
 * The padding scheme of an RSA signature, checked against {@link AlgorithmPolicy}.
 */
public interface ExtraParams
{
    /**
     * @return the scheme's name
     */
    String getAlgorithmName();

    /**
     * Checks that the scheme was suitable at the time of the signature; the arguments are those of
     * {@link HashAlgorithm#verify}.
     */
    default void verify(Date exeDate, Date exeTime, boolean abstractSig, int keyLen, int keyLenFull, boolean strict,
        Vector<CheckEvent> issues) throws VerificationException
    {
        AlgorithmPolicy.check(getAlgorithmName(), null, exeDate, exeTime, abstractSig, strict, issues);
    }
}
