package seltato;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A digest algorithm with its object identifier, computed by the JDK's {@link MessageDigest}.
 */
public abstract class HashAlgorithm extends Certificate
{
    private final MessageDigest engine;

    private final ObjectIdentifier oid;

    /**
     * @param name the JDK's name of the digest, e.g. "SHA-256"
     * @param dottedOid the digest's object identifier, e.g. "2.16.840.1.101.3.4.2.1"
     */
    protected HashAlgorithm(String name, String dottedOid)
    {
        try
        {
            engine = MessageDigest.getInstance(name);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("the JDK lacks the digest " + name, e);
        }
        oid = new ObjectIdentifier(ObjectIdentifier.oid(dottedOid));
    }

    @Override
    public void reset()
    {
        engine.reset();
    }

    @Override
    public void update(byte[] data)
    {
        engine.update(data);
    }

    @Override
    public byte[] digest()
    {
        return engine.digest();
    }

    /**
     * @return the digest's name, e.g. "SHA-256"
     */
    public String getName()
    {
        return engine.getAlgorithm();
    }

    /**
     * @return the digest's object identifier
     */
    public ObjectIdentifier getOid()
    {
        return oid;
    }

    /**
     * @return the length of a digest in bytes
     */
    public int getDigestLength()
    {
        return engine.getDigestLength();
    }
}
