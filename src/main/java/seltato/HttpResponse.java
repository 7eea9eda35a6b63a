package seltato;

/**
 * The reply to an HTTP request.
 */
public class HttpResponse
{
    private final byte[] body;

    /**
     * @param body the body of the reply
     */
    public HttpResponse(byte[] body)
    {
        this.body = body;
    }

    /**
     * @return the body of the reply
     */
    public byte[] getBody()
    {
        return body;
    }
}
