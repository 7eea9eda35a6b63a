package seltato;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Vector;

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

    /**
     * @return the date from which this digest is no longer suitable for signatures ({@link AlgorithmPolicy}), or
     *         null if no end is known
     */
    public Date getExpiryBase()
    {
        return AlgorithmPolicy.digestExpiry(getName());
    }

    /**
     * Checks that this digest was suitable for a signature made at exeTime, by {@link AlgorithmPolicy}.
     *
     * @param exeDate the date of the check, taken where exeTime is null
     * @param exeTime the time of the signature, or null
     * @param abstractSig true where the signature has no definite time: an unsuitable digest is reported only
     * @param keyLen not used for a digest
     * @param keyLenFull not used for a digest
     * @param strict true to fail on an unsuitable digest
     * @param issues receives the result, or null
     * @throws VerificationException when strict and the digest was not suitable
     */
    public void verify(Date exeDate, Date exeTime, boolean abstractSig, int keyLen, int keyLenFull, boolean strict,
        Vector<CheckEvent> issues) throws VerificationException
    {
        AlgorithmPolicy.check(getName(), getExpiryBase(), exeDate, exeTime, abstractSig, strict, issues);
    }

    /**
     * @return the ECDSA signature algorithm with this digest, for keys that carry domain parameters
     * @throws SigningException when there is no ECDSA algorithm with this digest
     */
    public AlgorithmIdentifier getSignatureAlgorithm() throws SigningException
    {
        String[] names = {"SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "SHA3-224", "SHA3-256", "SHA3-384",
            "SHA3-512"};
        byte[][] oids = {ObjectIdentifier.ECDSA_SHA1, ObjectIdentifier.ECDSA_SHA224, ObjectIdentifier.ECDSA_SHA256,
            ObjectIdentifier.ECDSA_SHA384, ObjectIdentifier.ECDSA_SHA512, ObjectIdentifier.ECDSA_SHA3_224,
            ObjectIdentifier.ECDSA_SHA3_256, ObjectIdentifier.ECDSA_SHA3_384, ObjectIdentifier.ECDSA_SHA3_512};
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(getName()))
                return new AlgorithmIdentifier(new ObjectIdentifier(oids[i]), null);
        throw new SigningException("No ECDSA signature algorithm with " + getName(), getName());
    }
}
