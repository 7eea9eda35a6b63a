package seltato;

/**
 * Data whose digest is computed once, when it is first needed, and then kept.
 */
public class DataDigest
{
    private final byte[] data;

    private byte[] cached;

    /**
     * @param data the data
     */
    public DataDigest(byte[] data)
    {
        this.data = data;
    }

    /**
     * @return the data
     */
    public byte[] getData()
    {
        return data;
    }

    /**
     * @return the digest kept, or null while none is
     */
    public byte[] getCached()
    {
        return cached;
    }

    /**
     * Keeps the digest of the data.
     */
    public void setCached(byte[] digest)
    {
        cached = digest;
    }
}
