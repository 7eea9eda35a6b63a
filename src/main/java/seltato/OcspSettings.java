package seltato;

/**
 * Settings of OCSP checks.
 */
public interface OcspSettings
{
    /**
     * @return the least time in milliseconds between two requests to the responders of the Federal Network Agency
     */
    long getMinResponseInterval();

    /**
     * @return the least time in milliseconds before a responder that could not be reached is asked again
     */
    long getMinRetryInterval();

    /**
     * @return the timeout of a request in milliseconds
     */
    int getTimeout();

    /**
     * @return true to send requests by HTTP GET, false for POST
     */
    boolean isUseHttpGet();

    /**
     * @return the seconds a response may be older than its next update (or, without one, than the check date);
     *     0 or less turns the age check off
     */
    int getToleranceSeconds();
}
