package seltato;

/**
 * The SHA3-512 digest.
 */
public class DigestImpl08 extends HashAlgorithm
{
    /** Creates a SHA3-512 engine. */
    public DigestImpl08()
    {
        super("SHA3-512", "2.16.840.1.101.3.4.2.10");
    }
}
