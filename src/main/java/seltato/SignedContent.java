package seltato;

/**
 * The content to sign and, optionally, the signer's certificate.
 */
public class SignedContent
{
    private final byte[] content;

    private final byte[][] signerCerts;

    /**
     * @param content the content to sign
     * @param signerCerts the encoded signer certificate at index 0, or null to sign with the key store's
     */
    public SignedContent(byte[] content, byte[][] signerCerts)
    {
        this.content = content;
        this.signerCerts = signerCerts;
    }

    /**
     * @return the content to sign
     */
    public byte[] getContent()
    {
        return content;
    }

    /**
     * @return the encoded signer certificate at index 0, or null
     */
    public byte[][] getSignerCerts()
    {
        return signerCerts;
    }
}
