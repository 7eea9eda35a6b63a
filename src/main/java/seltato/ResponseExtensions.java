package seltato;

import java.text.ParseException;

/**
 * The responseExtensions of an OCSP response.
 */
public class ResponseExtensions
{
    private static final ObjectIdentifier NONCE = new ObjectIdentifier(ObjectIdentifier.oid("1.3.6.1.5.5.7.48.1.2"));

    private final DerSequence extensions;

    /**
     * @param extensions the SEQUENCE OF Extension
     */
    public ResponseExtensions(DerSequence extensions)
    {
        this.extensions = extensions;
    }

    /**
     * @return the value of the nonce extension, or null if there is none or it cannot be read
     */
    public Asn1Object getNonce()
    {
        Extension nonce = ParsedOcspResponse.findExtension(extensions, NONCE);
        try
        {
            return nonce == null ? null : nonce.readValue();
        }
        catch (ParseException e)
        {
            Logger.warn("Unreadable OCSP nonce: " + e.getMessage());
            return null;
        }
    }
}
