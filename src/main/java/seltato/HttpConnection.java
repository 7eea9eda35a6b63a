package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * An HTTP exchange with an OCSP responder: {@link #connect()}, then {@link #send(boolean)}, then {@link #close()}.
 */
public abstract class HttpConnection
{
    /** The encoded OCSPRequest. */
    protected final byte[] request;

    /** The connection, once opened. */
    protected HttpURLConnection connection;

    /**
     * @param request the encoded OCSPRequest
     */
    protected HttpConnection(byte[] request)
    {
        this.request = request;
    }

    /**
     * @return a connection to the responder, set up for the request but not yet connected
     */
    protected abstract HttpURLConnection open() throws IOException;

    /**
     * Writes the request into the connected connection, where the method carries it in the body.
     */
    protected void writeRequest() throws IOException
    {
    }

    /**
     * Connects to the responder.
     *
     * @throws java.net.ConnectException when the responder cannot be reached
     */
    public void connect() throws IOException
    {
        connection = open();
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/ocsp-response");
        connection.connect();
    }

    /**
     * Sends the request and reads the reply.
     *
     * @param acceptErrorStatus true to return the body of any reply, false to fail unless the HTTP status is 200
     * @return the reply
     * @throws IOException when the exchange fails, or the status is not 200 and not accepted
     */
    public HttpResponse send(boolean acceptErrorStatus) throws IOException
    {
        writeRequest();
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK && !acceptErrorStatus)
            throw new IOException("HTTP status " + code + " " + connection.getResponseMessage());
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream())
        {
            return new HttpResponse(in == null ? new byte[0] : in.readAllBytes());
        }
    }

    /**
     * Closes the connection.
     */
    public void close()
    {
        if (connection != null)
            connection.disconnect();
    }
}
