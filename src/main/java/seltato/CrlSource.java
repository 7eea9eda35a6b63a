package seltato;

import java.io.IOException;

/**
 * Supplies the revocation state of certificates from CRLs, handed in by the caller of a validation.
 */
public interface CrlSource
{
    /**
     * @param encodedCert the encoding of a certificate
     * @return the certificate's revocation state, or null if no CRL covers it
     * @throws IOException when the CRL cannot be read
     */
    RevocationInfo getRevocationInfo(byte[] encodedCert) throws IOException;
}
