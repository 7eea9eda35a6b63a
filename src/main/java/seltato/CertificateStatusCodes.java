package seltato;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The certificates known to the verifier: the certificates a chain is built from, the trust anchors it may end
 * at, the rejected certificates, and the qualification level of trust list entries.
 */
public class CertificateStatusCodes
{
    private final Set<X509Cert> certificates = new LinkedHashSet<>();

    private final Set<X509Cert> trustAnchors = new HashSet<>();

    private final Set<X509Cert> rejected = new HashSet<>();

    private final Map<TrustListKey, Integer> levels = new HashMap<>();

    /**
     * Adds certificates.
     *
     * @param certs the certificates, or null
     */
    public void add(X509Cert[] certs)
    {
        if (certs == null)
            return;
        for (X509Cert cert : certs)
        {
            certificates.add(cert);
        }
    }

    /**
     * Adds a trust anchor: a chain that reaches it is complete.
     */
    public void addTrustAnchor(X509Cert cert)
    {
        trustAnchors.add(cert);
        add(new X509Cert[] {cert});
    }

    /**
     * Rejects a certificate: a chain starting at it fails.
     */
    public void reject(X509Cert cert)
    {
        rejected.add(cert);
    }

    /**
     * @return whether this store was given the certificate (or an equal one) as a trust anchor
     */
    public boolean isTrustAnchor(X509Cert cert)
    {
        return trustAnchors.contains(cert);
    }

    /**
     * @return whether this store rejects the certificate (or an equal one)
     */
    public boolean isRejected(X509Cert cert)
    {
        return rejected.contains(cert);
    }

    /**
     * @return the certificates that pass the filter, or null if none does
     */
    public X509Cert[] search(CertSelector selector)
    {
        List<X509Cert> found = new ArrayList<>();
        for (X509Cert cert : certificates)
            if (selector.matches(cert))
                found.add(cert);
        return found.isEmpty() ? null : found.toArray(new X509Cert[0]);
    }

    /**
     * Sets the qualification level of a trust list entry.
     */
    public void setQualificationLevel(TrustListKey key, int level)
    {
        levels.put(key, level);
    }

    /**
     * @return the qualification level of the trust list entry (see {@link QualificationLevels}), or null if the
     *     trust list has no such entry
     */
    public Integer getQualificationLevel(TrustListKey key)
    {
        return levels.get(key);
    }
}
