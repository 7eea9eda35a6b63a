package seltato;

/**
 * The SHA3-384 digest.
 */
public class Sha3_384Digest extends HashAlgorithm
{
    /** Creates a SHA3-384 engine. */
    public Sha3_384Digest()
    {
        super("SHA3-384", "2.16.840.1.101.3.4.2.9");
    }
}
