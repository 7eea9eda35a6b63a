package seltato;

/**
 * The SHA-384 digest.
 */
public class Sha384Digest extends HashAlgorithm
{
    /** Creates a SHA-384 engine. */
    public Sha384Digest()
    {
        super("SHA-384", "2.16.840.1.101.3.4.2.2");
    }
}
