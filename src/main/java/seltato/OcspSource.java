package seltato;

import java.io.IOException;

/**
 * Supplies stored OCSP responses for certificates, handed in by the caller of a validation.
 */
public interface OcspSource
{
    /**
     * @param encodedCert the encoding of a certificate
     * @return the encoded OCSPResponse for the certificate, or null if there is none
     * @throws IOException when the response cannot be read
     */
    byte[] getResponse(byte[] encodedCert) throws IOException;
}
