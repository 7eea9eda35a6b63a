package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * One SingleResponse of an OCSP response: SEQUENCE { certID CertID, certStatus CHOICE { good [0] IMPLICIT NULL,
 * revoked [1] IMPLICIT RevokedInfo, unknown [2] IMPLICIT NULL }, thisUpdate GeneralizedTime,
 * nextUpdate [0] EXPLICIT GeneralizedTime OPTIONAL, singleExtensions [1] EXPLICIT Extensions OPTIONAL }.
 */
public class CertStatus
{
    private final CertId certId;

    private final int status;

    private Date revocationTime;

    private Integer revocationReason;

    private final Date thisUpdate;

    private Date nextUpdate;

    private DerSequence extensions;

    /**
     * @throws ParseException when the sequence is no SingleResponse
     */
    public CertStatus(DerSequence sequence) throws ParseException
    {
        try
        {
            certId = new CertId((DerSequence) sequence.get(0));
            Asn1Tagged state = (Asn1Tagged) sequence.get(1);
            status = state.getTagNo();
            if (status == 1)
            {
                DerSequence revoked = (DerSequence) state.getObject(16);
                revocationTime = ((Asn1Time) revoked.get(0)).getDate();
                if (revoked.size() > 1)
                    revocationReason = ((Asn1Integer) ((Asn1Tagged) revoked.get(1)).getObject()).getValue().intValue();
            }
            thisUpdate = ((Asn1Time) sequence.get(2)).getDate();
            for (int i = 3; i < sequence.size(); i++)
            {
                Asn1Tagged optional = (Asn1Tagged) sequence.get(i);
                if (optional.getTagNo() == 0)
                    nextUpdate = ((Asn1Time) optional.getObject()).getDate();
                else if (optional.getTagNo() == 1)
                    extensions = (DerSequence) optional.getObject();
            }
        }
        catch (ClassCastException | IndexOutOfBoundsException e)
        {
            throw new ParseException("invalid SingleResponse: " + e, (int) sequence.getStartPosition());
        }
    }

    /**
     * @return the certificate the response is about
     */
    public CertId getCertId()
    {
        return certId;
    }

    /**
     * @return 0 for good, 1 for revoked, 2 for unknown
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * @return the time of the revocation, or null if the certificate is not revoked
     */
    public Date getRevocationTime()
    {
        return revocationTime;
    }

    /**
     * @return the CRLReason of the revocation, or null if none is given
     */
    public Integer getRevocationReason()
    {
        return revocationReason;
    }

    /**
     * @return when the status was known to be correct
     */
    public Date getThisUpdate()
    {
        return thisUpdate;
    }

    /**
     * @return when newer information will be available, or null
     */
    public Date getNextUpdate()
    {
        return nextUpdate;
    }

    /**
     * @return the single extension with the identifier, or null if there is none
     */
    public Extension getExtension(ObjectIdentifier oid)
    {
        return ParsedOcspResponse.findExtension(extensions, oid);
    }

    @Override
    public String toString()
    {
        String[] names = {"good", "revoked", "unknown"};
        return certId + " " + (status < names.length ? names[status] : "status " + status)
            + (revocationTime == null ? "" : " at " + revocationTime) + ", thisUpdate " + thisUpdate;
    }
}
