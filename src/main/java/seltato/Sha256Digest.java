package seltato;

/**
 * The SHA-256 digest.
 */
public class Sha256Digest extends HashAlgorithm
{
    /** Creates a SHA-256 engine. */
    public Sha256Digest()
    {
        super("SHA-256", "2.16.840.1.101.3.4.2.1");
    }
}
