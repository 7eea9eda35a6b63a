package seltato;

/**
 * Supplies the HTTP connection configuration and the timeouts of OCSP requests.
 */
public interface OcspConnectionSettings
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
