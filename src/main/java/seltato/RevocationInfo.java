package seltato;

import java.util.Date;

/**
 * The revocation state of a certificate as a CRL states it, returned by a {@link CrlSource}.
 */
public interface RevocationInfo
{
    /**
     * @return the date the certificate was revoked, or null if it is not revoked
     */
    Date getRevocationDate();

    /**
     * @return a description of the state and its source, e.g. the CRL's issuer and date
     */
    String getDescription();
}
