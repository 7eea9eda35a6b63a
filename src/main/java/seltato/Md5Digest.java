package seltato;

/**
 * The MD5 digest.
 */
public class Md5Digest extends HashAlgorithm
{
    /** Creates a MD5 engine. */
    public Md5Digest()
    {
        super("MD5", "1.2.840.113549.2.5");
    }
}
