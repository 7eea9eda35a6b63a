package seltato;

/**
 * The SHA-512 digest.
 */
public class Sha512Digest extends HashAlgorithm
{
    /** Creates a SHA-512 engine. */
    public Sha512Digest()
    {
        super("SHA-512", "2.16.840.1.101.3.4.2.3");
    }
}
