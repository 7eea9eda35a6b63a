package seltato;

/**
 * A message digest engine: data is fed in parts, then the digest is taken.
 */
public abstract class Certificate
{
    /**
     * Drops all data fed so far.
     */
    public abstract void reset();

    /**
     * Feeds data.
     */
    public abstract void update(byte[] data);

    /**
     * @return the digest of the data fed since the last reset; the engine is reset afterwards
     */
    public abstract byte[] digest();
}
