package seltato;

/**
 * The SHA-256 digest.
 */
public class DigestImpl02 extends HashAlgorithm
{
    /** Creates a SHA-256 engine. */
    public DigestImpl02()
    {
        super("SHA-256", "2.16.840.1.101.3.4.2.1");
    }
}
