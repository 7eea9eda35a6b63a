package seltato;

import java.util.Date;
import java.util.Vector;

/**
 * The RSASSA-PSS padding of RSA signatures, as {@link AlgorithmPolicy} rates it.
 */
public class PssParams implements ExtraParams
{
    @Override
    public String getAlgorithmName()
    {
        return "RSASSA-PSS";
    }

    @Override
    public void verify(Date exeDate, Date exeTime, boolean abstractSig, int keyLen, int keyLenFull, boolean strict,
        Vector<CheckEvent> issues) throws VerificationException
    {
        AlgorithmPolicy.check(getAlgorithmName(), null, exeDate, exeTime, abstractSig, strict, issues);
    }
}
