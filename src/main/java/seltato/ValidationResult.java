package seltato;

import java.util.Vector;

/**
 * The result of validating a signature: its status, the messages, details and events of the checks, the OCSP
 * response of the signer's certificate and the qualification level of its chain.
 */
public class ValidationResult
{
    private final int status;

    private final Vector messages;

    private final Vector details;

    private final Vector events;

    private final OcspResponse signerOcspResponse;

    private final Integer qualificationLevel;

    private final String abortReason;

    /**
     * @param status the status: 1 valid, 3 valid without a revocation check, 7 a certificate revoked, -4 content
     *     modified, 10 verification failed, 2 otherwise invalid, ... (see {@link SignatureValidator})
     * @param messages the messages (String)
     * @param details the details: the containers and certificates checked
     * @param events the events ({@link ValidationEvent})
     * @param signerOcspResponse the OCSP response checked for the signer's certificate, or null
     * @param qualificationLevel the trust list level of the signer's chain, or null
     * @param abortReason why the validation was aborted, or null
     */
    public ValidationResult(int status, Vector messages, Vector details, Vector events,
        OcspResponse signerOcspResponse, Integer qualificationLevel, String abortReason)
    {
        this.status = status;
        this.messages = messages;
        this.details = details;
        this.events = events;
        this.signerOcspResponse = signerOcspResponse;
        this.qualificationLevel = qualificationLevel;
        this.abortReason = abortReason;
    }

    /**
     * @return the status of the validation
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * @return the messages of the checks
     */
    public Vector getMessages()
    {
        return messages;
    }

    /**
     * @return the details of the checks
     */
    public Vector getDetails()
    {
        return details;
    }

    /**
     * @return the events of the checks, in order
     */
    public Vector getEvents()
    {
        return events;
    }

    /**
     * @return the OCSP response checked for the signer's certificate, or null
     */
    public OcspResponse getSignerOcspResponse()
    {
        return signerOcspResponse;
    }

    /**
     * @return the trust list level of the signer's chain, or null
     */
    public Integer getQualificationLevel()
    {
        return qualificationLevel;
    }

    /**
     * @return why the validation was aborted, or null
     */
    public String getAbortReason()
    {
        return abortReason;
    }
}
