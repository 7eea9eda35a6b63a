package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

/**
 * Verifies an RFC 3161 time stamp token: its message imprint against the data or their digest, the time stamp
 * authority's signature over the TSTInfo, the time of the token, and the authority's certificate chain. The
 * token's structure is read by {@link EmbeddedTimeStamp}.
 */
public class TimeStampToken
{
    private final EmbeddedTimeStamp token;

    /**
     * Reads a token (a ContentInfo with SignedData over TSTInfo) from a stream.
     *
     * @param in the stream, read to its end; bytes after the token are ignored
     * @throws IOException when the stream cannot be read
     * @throws ParseException when it holds no time stamp token
     */
    public TimeStampToken(InputStream in) throws IOException, ParseException
    {
        Asn1Object obj = Asn1Reader.read(in);
        if (!(obj instanceof DerSequence))
            throw new ParseException("Time stamp token is no SEQUENCE", 0);
        token = new EmbeddedTimeStamp((DerSequence) obj);
    }

    /**
     * Takes a token embedded in a signature.
     *
     * @param token the token
     */
    public TimeStampToken(EmbeddedTimeStamp token)
    {
        this.token = token;
    }

    /**
     * @return the time of the time stamp
     */
    public Date getTime()
    {
        return token.getTime();
    }

    /**
     * @return the certificate of the time stamp authority, or null if the token lacks it
     * @throws ParseException when the token's certificates cannot be read
     */
    public X509Cert getSignerCertificate() throws ParseException
    {
        return token.getSignedData().getSignerCertificate(0);
    }

    /**
     * @return the hash algorithm of the token's message imprint
     */
    public AlgorithmIdentifier getHashAlgorithm()
    {
        return token.getHashAlgorithm();
    }

    /**
     * Verifies the token. It is valid when its message imprint matches, the authority's signature verifies, its
     * time lies no more than maxSkewSeconds after now, and (if checked here) the chain of the authority's
     * certificate ends at a trust anchor.
     *
     * @param data the time-stamped data, or null where digest is given
     * @param digest the digest of the data by the imprint's hash algorithm; it takes precedence over data
     * @param now the date at which the token's time and the certificates are checked, or null for no such check
     * @param chain the chain builder that validates the authority's certificate, given the token's certificates
     *        first, or null for no chain check
     * @param messages receives messages of failed checks, or null
     * @param details receives descriptions of the checked certificates, or null
     * @param tsDetails receives the token read, or null
     * @param events receives the events of the signature and chain checks, or null
     * @param maxSkewSeconds how many seconds the token's time may lie after now
     * @param noContainer true where the token stands alone as the signature: its signer's chain is then the
     *        caller's to check, as any signer's, and not checked here
     * @param strict true to fail on an algorithm that was no longer suitable at the token's time
     * @return whether the token is valid
     * @throws IOException when the token's content cannot be read
     * @throws ParseException when neither data nor digest is given, or the token cannot be verified at all
     * @throws VerificationException when strict and an algorithm was not suitable
     */
    public boolean verify(byte[] data, byte[] digest, Date now, ChainBuilder chain, Vector messages, Vector details,
        Vector tsDetails, Vector events, long maxSkewSeconds, boolean noContainer, boolean strict)
        throws IOException, ParseException, VerificationException
    {
        if (tsDetails != null)
            tsDetails.add(token);
        if (messages == null)
            messages = new Vector<String>();
        boolean imprint;
        if (digest != null)
            imprint = ByteUtil.areEqual(digest, token.getHashedMessage());
        else if (data != null)
            imprint = token.matches(data);
        else
            throw new ParseException("Neither data nor digest to check the time stamp against", 0);
        if (!imprint)
        {
            messages.add("The message imprint of the time stamp does not match the time-stamped data.");
            if (events != null)
                events.add(new CheckEvent(6018));
        }
        // The authority signs the TSTInfo at the time it names.
        boolean signed = token.getSignedData().verify(0, token.getTime(), now, strict, false, false, events);
        if (!signed)
            messages.add("The signature of the time stamp authority is not valid.");
        boolean timely = now == null || token.getTime().getTime() <= now.getTime() + maxSkewSeconds * 1000;
        if (!timely)
            messages.add("The time stamp's time " + token.getTime() + " lies after " + now + ".");
        boolean trusted = true;
        if (chain != null && !noContainer)
        {
            CertificateSet certs = token.getSignedData().getCertificates();
            for (int i = 0; certs != null && i < certs.size(); i++)
                if (certs.get(i) instanceof X509Cert)
                    chain.addCertificates(new X509Cert[] {(X509Cert) certs.get(i)});
            X509Cert tsa = token.getSignedData().getSignerCertificate(0);
            trusted = tsa != null && chain.validateChain(tsa, now, messages,
                details == null ? new Vector<Object>() : details, null, events, false, false, false) == 1;
        }
        boolean valid = imprint && signed && timely && trusted;
        if (!valid)
            Logger.warn("Time stamp of " + token.getTime() + " not valid: " + messages);
        return valid;
    }
}
