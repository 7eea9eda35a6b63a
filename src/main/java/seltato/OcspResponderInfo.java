package seltato;

/**
 * What is known of the OCSP responder for an issuer's certificates.
 */
public class OcspResponderInfo
{
    private final String url;

    /**
     * @param url the responder's URL, used when a certificate names none
     */
    public OcspResponderInfo(String url)
    {
        this.url = url;
    }

    /**
     * @return the responder's URL, or null
     */
    public String getUrl()
    {
        return url;
    }
}
