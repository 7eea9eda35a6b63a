package seltato;

import java.util.Arrays;
import java.util.Objects;

/**
 * The key of a trust list entry: the key identifier of a certificate and, optionally, its subject name.
 */
public class TrustListKey
{
    private final byte[] keyId;

    private final DistinguishedName name;

    /**
     * @param keyId the key identifier
     * @param name the subject name, or null if the entry is found by the key identifier alone
     */
    public TrustListKey(byte[] keyId, DistinguishedName name)
    {
        this.keyId = keyId;
        this.name = name;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof TrustListKey && Arrays.equals(keyId, ((TrustListKey) obj).keyId)
            && Objects.equals(name, ((TrustListKey) obj).name);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(keyId) * 31 + Objects.hashCode(name);
    }
}
