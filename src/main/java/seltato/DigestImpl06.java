package seltato;

/**
 * The SHA3-256 digest.
 */
public class DigestImpl06 extends HashAlgorithm
{
    /** Creates a SHA3-256 engine. */
    public DigestImpl06()
    {
        super("SHA3-256", "2.16.840.1.101.3.4.2.8");
    }
}
