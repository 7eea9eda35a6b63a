package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An OCSP request by HTTP POST (RFC 6960, A.1), of type application/ocsp-request.
 */
public class HttpPostConnection extends HttpConnection
{
    private final URL url;

    private final HttpConfig config;

    private final int connectTimeout;

    private final int readTimeout;

    /**
     * @param url the responder's URL
     * @param config the connection configuration, or null
     * @param connectTimeout the connect timeout in milliseconds, or 0 or less for timeout
     * @param readTimeout the read timeout in milliseconds, or 0 or less for timeout
     * @param timeout the timeout in milliseconds where the other two are not given
     * @param request the encoded OCSPRequest
     * @throws java.net.MalformedURLException when the URL is not valid
     */
    public HttpPostConnection(String url, HttpConfig config, int connectTimeout, int readTimeout, int timeout,
        byte[] request) throws IOException
    {
        super(request);
        this.url = new URL(url);
        this.config = config;
        this.connectTimeout = connectTimeout > 0 ? connectTimeout : timeout;
        this.readTimeout = readTimeout > 0 ? readTimeout : timeout;
    }

    @Override
    protected HttpURLConnection open() throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) (config == null || config.getProxy() == null
            ? url.openConnection() : url.openConnection(config.getProxy()));
        c.setConnectTimeout(connectTimeout);
        c.setReadTimeout(readTimeout);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/ocsp-request");
        c.setFixedLengthStreamingMode(request.length);
        return c;
    }

    @Override
    protected void writeRequest() throws IOException
    {
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(request);
        }
    }
}
