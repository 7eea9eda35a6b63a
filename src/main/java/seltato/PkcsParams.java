package seltato;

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
}
