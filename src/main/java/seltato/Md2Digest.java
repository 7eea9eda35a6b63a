package seltato;

/**
 * The MD2 digest.
 */
public class Md2Digest extends HashAlgorithm
{
    /** Creates a MD2 engine. */
    public Md2Digest()
    {
        super("MD2", "1.2.840.113549.2.2");
    }
}
