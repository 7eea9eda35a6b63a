package seltato;

/**
 * The SHA-512/256 digest.
 */
public class Sha512_256Digest extends HashAlgorithm
{
    /** Creates a SHA-512/256 engine. */
    public Sha512_256Digest()
    {
        super("SHA-512/256", "2.16.840.1.101.3.4.2.6");
    }
}
