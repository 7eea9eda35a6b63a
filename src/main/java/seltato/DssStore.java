package seltato;

import java.util.HashMap;
import java.util.Map;

/**
 * OCSP responses by the encoding of the certificate they are about.
 */
public class DssStore
{
    private final Map<ByteArrayKey, byte[]> responses = new HashMap<>();

    /**
     * Keeps the OCSP response of a certificate.
     *
     * @param cert the certificate's encoding
     * @param ocsp the OCSP response's encoding
     */
    public void put(byte[] cert, byte[] ocsp)
    {
        responses.put(new ByteArrayKey(cert), ocsp);
    }

    /**
     * @param cert the certificate's encoding
     * @return the OCSP response kept for it, or null
     */
    public byte[] get(byte[] cert)
    {
        return responses.get(new ByteArrayKey(cert));
    }

    /**
     * Keeps the OCSP response of a certificate, as {@link #put}.
     */
    public void addResponse(byte[] cert, byte[] ocsp)
    {
        put(cert, ocsp);
    }

    /**
     * @return the OCSP response kept for a certificate, as {@link #get}
     */
    public byte[] getResponse(byte[] cert)
    {
        return get(cert);
    }
}
