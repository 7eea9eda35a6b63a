package seltato;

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
}
