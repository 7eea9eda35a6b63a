package seltato;

import java.util.Date;
import java.util.Vector;

/**
 * The PKCS#1 v1.5 padding of RSA signatures, as {@link AlgorithmPolicy} rates it.
 */
public class PkcsParams implements ExtraParams
{
    @Override
    public String getAlgorithmName()
    {
        return "PKCS#1 v1.5";
    }

    @Override
    public void verify(Date exeDate, Date exeTime, boolean abstractSig, int keyLen, int keyLenFull, boolean strict,
        Vector<CheckEvent> issues) throws VerificationException
    {
        AlgorithmPolicy.check(getAlgorithmName(), null, exeDate, exeTime, abstractSig, strict, issues);
    }
}
