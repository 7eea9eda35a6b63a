package seltato;

import java.util.Date;

/**
 * The record of the chain and revocation check of a signer certificate. Status: 1 chain invalid, 2 OCSP status
 * unknown, 3 and 4 the OCSP statuses 1 and 0, 7 OCSP skipped.
 */
public class RevocationResult
{
    private final Date dateOfCheck;

    private final byte[] certEncoded;

    private final byte[] ocspResponse;

    private final String signerDescription;

    private final boolean anchor;

    private final int certStatus;

    /**
     * @param dateOfCheck the date the status holds for
     * @param certEncoded the encoded certificate
     * @param ocspResponse the encoded OCSP response, or null
     * @param signerDescription serial number and names of the certificate
     * @param anchor true if the certificate is no X.509 end certificate
     * @param certStatus the status (see the class)
     */
    public RevocationResult(Date dateOfCheck, byte[] certEncoded, byte[] ocspResponse, String signerDescription,
        boolean anchor, int certStatus)
    {
        this.dateOfCheck = dateOfCheck;
        this.certEncoded = certEncoded;
        this.ocspResponse = ocspResponse;
        this.signerDescription = signerDescription;
        this.anchor = anchor;
        this.certStatus = certStatus;
    }

    /**
     * @return the status (see the class)
     */
    public int getCertStatus()
    {
        return certStatus;
    }

    /**
     * @return the record as text
     */
    @Override
    public String toString()
    {
        return "status " + certStatus + " at " + dateOfCheck + " for " + signerDescription + (anchor ? " (anchor)" : "")
            + ", certificate " + certEncoded.length + " bytes, OCSP response "
            + (null == ocspResponse ? "none" : ocspResponse.length + " bytes");
    }
}
