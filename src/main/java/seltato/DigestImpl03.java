package seltato;

/**
 * The SHA-384 digest.
 */
public class DigestImpl03 extends HashAlgorithm
{
    /** Creates a SHA-384 engine. */
    public DigestImpl03()
    {
        super("SHA-384", "2.16.840.1.101.3.4.2.2");
    }
}
