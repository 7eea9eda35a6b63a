package seltato;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An OCSP request by HTTP GET (RFC 6960, A.1): the URL-encoded base64 of the request appended to the URL.
 */
public class HttpGetConnection extends HttpConnection
{
    private final URL url;

    private final int timeout;

    /**
     * @param url the responder's URL
     * @param timeout the connect and read timeout in milliseconds
     * @param request the encoded OCSPRequest
     * @throws java.net.MalformedURLException when the URL is not valid
     */
    public HttpGetConnection(String url, int timeout, byte[] request) throws IOException
    {
        super(request);
        this.url = new URL(url + (url.endsWith("/") ? "" : "/")
            + URLEncoder.encode(Base64.getEncoder().encodeToString(request), StandardCharsets.US_ASCII));
        this.timeout = timeout;
    }

    @Override
    protected HttpURLConnection open() throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        return c;
    }
}
