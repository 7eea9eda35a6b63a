package seltato;

/**
 * The SHA-224 digest.
 */
public class Sha224Digest extends HashAlgorithm
{
    /** Creates a SHA-224 engine. */
    public Sha224Digest()
    {
        super("SHA-224", "2.16.840.1.101.3.4.2.4");
    }
}
