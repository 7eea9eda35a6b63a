package seltato;

/**
 * The SHA3-224 digest.
 */
public class DigestImpl05 extends HashAlgorithm
{
    /** Creates a SHA3-224 engine. */
    public DigestImpl05()
    {
        super("SHA3-224", "2.16.840.1.101.3.4.2.7");
    }
}
