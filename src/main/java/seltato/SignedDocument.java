package seltato;

/**
 * The result of signing: the CMS signature.
 */
public class SignedDocument
{
    private final byte[] encoded;

    /**
     * @param encoded the DER encoded CMS ContentInfo holding the SignedData
     */
    public SignedDocument(byte[] encoded)
    {
        this.encoded = encoded;
    }

    /**
     * @return the DER encoded CMS ContentInfo holding the SignedData
     */
    public byte[] getEncoded()
    {
        return encoded;
    }
}
