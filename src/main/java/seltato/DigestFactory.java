package seltato;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * Creates digest engines by object identifier or name.
 */
public final class DigestFactory
{
    private static final List<Supplier<HashAlgorithm>> ENGINES = List.of(Digester::new, Sha224Digest::new,
        Sha256Digest::new, Sha384Digest::new, Sha512Digest::new, Sha3_224Digest::new, Sha3_256Digest::new,
        Sha3_384Digest::new, Sha3_512Digest::new, Md5Digest::new, Sha512_224Digest::new, Sha512_256Digest::new,
        Md2Digest::new);

    private DigestFactory()
    {
    }

    /**
     * @param oid a digest algorithm's object identifier
     * @return a new engine for it
     * @throws SigningException when the digest is not known
     */
    public static HashAlgorithm create(ObjectIdentifier oid) throws SigningException
    {
        for (Supplier<HashAlgorithm> s : ENGINES)
        {
            HashAlgorithm h = s.get();
            if (h.getOid().equals(oid))
                return h;
        }
        throw new SigningException("Unknown digest algorithm " + oid, String.valueOf(oid));
    }

    /**
     * @param oid a digest algorithm's object identifier
     * @return a new engine for it, as {@link #create(ObjectIdentifier)}
     */
    public static HashAlgorithm getInstance(ObjectIdentifier oid) throws SigningException
    {
        return create(oid);
    }

    /**
     * @param name a digest's name, e.g. "SHA-256", "SHA256" or "sha-256"
     * @return a new engine for it
     * @throws SigningException when the digest is not known
     */
    public static HashAlgorithm getInstance(String name) throws SigningException
    {
        String wanted = plain(name);
        for (Supplier<HashAlgorithm> s : ENGINES)
        {
            HashAlgorithm h = s.get();
            if (plain(h.getName()).equals(wanted))
                return h;
        }
        throw new SigningException("Unknown digest algorithm " + name, name);
    }

    private static String plain(String name)
    {
        return name.replace("-", "").toUpperCase(Locale.ROOT);
    }
}
