package seltato;

/**
 * The MD5 digest.
 */
public class DigestImpl09 extends HashAlgorithm
{
    /** Creates a MD5 engine. */
    public DigestImpl09()
    {
        super("MD5", "1.2.840.113549.2.5");
    }
}
