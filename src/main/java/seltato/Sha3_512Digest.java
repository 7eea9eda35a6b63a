package seltato;

/**
 * The SHA3-512 digest.
 */
public class Sha3_512Digest extends HashAlgorithm
{
    /** Creates a SHA3-512 engine. */
    public Sha3_512Digest()
    {
        super("SHA3-512", "2.16.840.1.101.3.4.2.10");
    }
}
