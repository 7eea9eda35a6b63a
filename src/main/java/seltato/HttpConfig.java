package seltato;

import java.net.Proxy;

/**
 * Configuration of HTTP connections.
 */
public class HttpConfig
{
    private final Proxy proxy;

    /**
     * @param proxy the proxy to connect through, or null for the system's default
     */
    public HttpConfig(Proxy proxy)
    {
        this.proxy = proxy;
    }

    /**
     * @return the proxy, or null for the system's default
     */
    public Proxy getProxy()
    {
        return proxy;
    }
}
