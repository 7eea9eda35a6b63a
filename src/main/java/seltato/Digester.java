package seltato;

/**
 * The SHA-1 digest.
 */
public class Digester extends HashAlgorithm
{
    /** Creates a SHA-1 engine. */
    public Digester()
    {
        super("SHA-1", "1.3.14.3.2.26");
    }
}
