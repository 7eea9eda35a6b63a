package seltato;

/**
 * The SHA-512/224 digest.
 */
public class Sha512_224Digest extends HashAlgorithm
{
    /** Creates a SHA-512/224 engine. */
    public Sha512_224Digest()
    {
        super("SHA-512/224", "2.16.840.1.101.3.4.2.5");
    }
}
