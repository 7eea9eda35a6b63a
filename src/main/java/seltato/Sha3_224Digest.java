package seltato;

/**
 * The SHA3-224 digest.
 */
public class Sha3_224Digest extends HashAlgorithm
{
    /** Creates a SHA3-224 engine. */
    public Sha3_224Digest()
    {
        super("SHA3-224", "2.16.840.1.101.3.4.2.7");
    }
}
