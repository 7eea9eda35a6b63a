package seltato;

/**
 * Supplies the HTTP connection configuration and the timeouts of OCSP requests.
 */
public interface OcspSettings2
{
    /**
     * @return the HTTP connection configuration, or null for direct connections
     */
    HttpConfig getSettings();

    /**
     * @return the connect timeout in milliseconds
     */
    int getConnectTimeout();

    /**
     * @return the read timeout in milliseconds
     */
    int getReadTimeout();
}
