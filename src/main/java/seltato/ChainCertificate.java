package seltato;

import java.io.IOException;

/**
 * A certificate of a chain: an X.509 public key certificate or an attribute certificate.
 */
public abstract class ChainCertificate extends BaseCertificate
{
    /**
     * Reads the signed part, the signature algorithm and the signature of a certificate.
     *
     * @throws IOException when the data is no signed certificate
     */
    protected ChainCertificate(byte[] encoded) throws IOException
    {
        super(encoded);
    }

    /**
     * @return the identifier of the certificate's key for trust list look-ups, or null if it has none
     */
    public abstract byte[] getKeyId();
}
