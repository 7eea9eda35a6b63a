package seltato;

/**
 * The SHA3-256 digest.
 */
public class Sha3_256Digest extends HashAlgorithm
{
    /** Creates a SHA3-256 engine. */
    public Sha3_256Digest()
    {
        super("SHA3-256", "2.16.840.1.101.3.4.2.8");
    }
}
