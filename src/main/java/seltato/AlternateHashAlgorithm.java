package seltato;

/**
 * SHA-256 for RSA signatures that name the signature algorithm sha256WithRSAEncryption
 * ({@link ObjectIdentifier#ALTERNATE_SIGNATURE_ALG}), for verifiers that expect the digest in the signature
 * algorithm.
 */
public class AlternateHashAlgorithm extends HashAlgorithm
{
    /** Creates a SHA-256 engine. */
    public AlternateHashAlgorithm()
    {
        super("SHA-256", "2.16.840.1.101.3.4.2.1");
    }
}
