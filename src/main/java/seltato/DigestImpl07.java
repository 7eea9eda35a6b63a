package seltato;

/**
 * The SHA3-384 digest.
 */
public class DigestImpl07 extends HashAlgorithm
{
    /** Creates a SHA3-384 engine. */
    public DigestImpl07()
    {
        super("SHA3-384", "2.16.840.1.101.3.4.2.9");
    }
}
