package seltato;

/**
 * SHA-256 for RSA signatures that name the signature algorithm rsaEncryption
 * ({@link ObjectIdentifier#DEFAULT_SIGNATURE_ALG}), the usual form in CMS.
 */
public class StandardHashAlgorithm extends HashAlgorithm
{
    /** Creates a SHA-256 engine. */
    public StandardHashAlgorithm()
    {
        super("SHA-256", "2.16.840.1.101.3.4.2.1");
    }
}
