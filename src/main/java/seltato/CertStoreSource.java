package seltato;

import java.sql.Connection;

/**
 * Supplies the certificate store of a sign unit from outside, e.g. per session.
 */
public interface CertStoreSource
{
    /**
     * @param sessionId the session, or null
     * @param conn the database connection, or null
     * @return the chain builder over the known certificates
     */
    ChainBuilder getCertStore(Long sessionId, Connection conn);
}
