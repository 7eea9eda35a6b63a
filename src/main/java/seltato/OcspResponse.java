package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

/**
 * The result of an OCSP check, handed to the checker and read afterwards: the response, the date the status is
 * checked for, the status found, the revocation data, and the messages and events of the check.
 */
public class OcspResponse
{
    private byte[] bytes;

    private Date checkDate;

    private int status = -1;

    private Date revocationDate;

    private Integer revocationReason;

    private boolean revoked;

    private Vector<String> messages;

    private Vector<CheckEvent> events;

    /**
     * A result without a response, for an online check.
     */
    public OcspResponse()
    {
    }

    /**
     * A result for a response at hand.
     *
     * @param responseData the encoded OCSPResponse
     */
    public OcspResponse(byte[] responseData)
    {
        bytes = responseData;
    }

    /**
     * Stores the response received.
     *
     * @param response the encoded OCSPResponse
     */
    public void setResponse(byte[] response)
    {
        bytes = response;
    }

    /**
     * Stores the response checked, as {@link #setResponse(byte[])}.
     *
     * @param response the encoded OCSPResponse
     */
    public void setEncodedResponse(byte[] response)
    {
        bytes = response;
    }

    /**
     * @return the encoded OCSPResponse, or null if there is none
     */
    public byte[] getBytes()
    {
        return bytes;
    }

    /**
     * @return the parsed response
     * @throws IOException when a certificate in it cannot be read
     * @throws ParseException when the stored data is no OCSPResponse
     */
    public ParsedOcspResponse getResponseData() throws IOException, ParseException
    {
        return new ParsedOcspResponse(bytes);
    }

    /**
     * @return when the stored response was produced, or null if there is none or it cannot be read
     */
    public Date getProducedAt()
    {
        try
        {
            return bytes == null ? null : getResponseData().getProducedAt();
        }
        catch (IOException | ParseException e)
        {
            Logger.warn("Unreadable OCSP response: " + e.getMessage());
            return null;
        }
    }

    /**
     * Registers the list the checker writes its messages into.
     */
    public void addMessages(Vector<String> messages)
    {
        this.messages = messages;
    }

    /**
     * @return the messages of the check, or null
     */
    public Vector<String> getMessages()
    {
        return messages;
    }

    /**
     * Sets the date the status is checked for.
     */
    public void setReferenceDate(Date date)
    {
        checkDate = date;
    }

    /**
     * @return the date the status is checked for, or null for the time of the check
     */
    public Date getCheckDate()
    {
        return checkDate;
    }

    /**
     * Sets the list the checker adds its events to.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setEventLog(Vector events)
    {
        this.events = events;
    }

    /**
     * @return the list of events, or null if none was set
     */
    public Vector<CheckEvent> getEvents()
    {
        return events;
    }

    /**
     * Sets the status: 0 good (or revoked after the check date), 1 revoked before the check date, 2 unknown, or an
     * error code of the check.
     */
    public void setStatus(int status)
    {
        this.status = status;
    }

    /**
     * @return the status, -1 before a check
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * Sets the date of the revocation.
     */
    public void setRevocationDate(Date date)
    {
        revocationDate = date;
    }

    /**
     * Sets the CRLReason code of the revocation, or null.
     */
    public void setRevocationReason(Integer reason)
    {
        revocationReason = reason;
    }

    /**
     * Records that the certificate was revoked after the check date.
     */
    public void setRevoked(boolean revoked)
    {
        this.revoked = revoked;
    }

    /**
     * @return whether the certificate was revoked after the check date, so the response is outdated for later dates
     */
    public boolean isOutdated()
    {
        return revoked;
    }
}
