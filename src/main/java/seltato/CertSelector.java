package seltato;

import java.util.Arrays;
import java.util.Objects;

/**
 * A filter for certificates: by subject name alone, by subject name and key identifier, or by issuer name and
 * serial number.
 */
public class CertSelector
{
    private final DistinguishedName name;

    private final byte[] id;

    /**
     * @param name the subject name, or the issuer name when id is a serial number
     * @param id null for the name alone; else the key identifier of the subject's key, or the two's complement
     *     bytes of the serial number of a certificate issued by name
     */
    public CertSelector(DistinguishedName name, byte[] id)
    {
        this.name = name;
        this.id = id;
    }

    /**
     * @return whether the certificate passes the filter
     */
    public boolean matches(X509Cert cert)
    {
        if (id == null)
            return name.equals(cert.getSubject());
        return name.equals(cert.getSubject()) && Arrays.equals(id, cert.getKeyId())
            || name.equals(cert.getIssuer()) && Arrays.equals(id, cert.getSerialNumber().toByteArray());
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof CertSelector && Objects.equals(name, ((CertSelector) obj).name)
            && Arrays.equals(id, ((CertSelector) obj).id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(name) * 31 + Arrays.hashCode(id);
    }
}
