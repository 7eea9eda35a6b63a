package seltato;

/**
 * The MD2 digest.
 */
public class DigestImpl12 extends HashAlgorithm
{
    /** Creates a MD2 engine. */
    public DigestImpl12()
    {
        super("MD2", "1.2.840.113549.2.2");
    }
}
