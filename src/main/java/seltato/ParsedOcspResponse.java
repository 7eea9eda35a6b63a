package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A parsed OCSP response (RFC 6960): OCSPResponse ::= SEQUENCE { responseStatus ENUMERATED,
 * responseBytes [0] EXPLICIT SEQUENCE { responseType OBJECT IDENTIFIER, response OCTET STRING } OPTIONAL },
 * whose response is a BasicOCSPResponse ::= SEQUENCE { tbsResponseData ResponseData, signatureAlgorithm
 * AlgorithmIdentifier, signature BIT STRING, certs [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL }.
 */
public class ParsedOcspResponse
{
    /** The responseStatus of a successful response. */
    public static final int STATUS_SUCCESSFUL = 0;

    private static final String[] STATUS_NAMES = {"successful", "malformedRequest", "internalError", "tryLater",
        "status 4", "sigRequired", "unauthorized"};

    private static final ObjectIdentifier ARCHIVE_CUTOFF =
        new ObjectIdentifier(ObjectIdentifier.oid("1.3.6.1.5.5.7.48.1.6"));

    private final byte[] encoded;

    private int responseStatus;

    private DerSequence tbsResponseData;

    private AlgorithmIdentifier signatureAlgorithm;

    private byte[] signature;

    private Asn1Tagged responderId;

    private Date producedAt;

    private CertStatus[] certStatuses;

    private ResponseExtensions responseExtensions;

    private final List<X509Cert> certificates = new ArrayList<>();

    /**
     * Reads an OCSPResponse.
     *
     * @throws IOException when a certificate in it cannot be read
     * @throws ParseException when the data is no OCSPResponse
     */
    public ParsedOcspResponse(byte[] encoded) throws IOException, ParseException
    {
        this((DerSequence) Asn1Reader.read(encoded), false);
    }

    /**
     * Reads an OCSPResponse or a BasicOCSPResponse.
     *
     * @param sequence the structure
     * @param basic true for a BasicOCSPResponse, false for an OCSPResponse
     * @throws ParseException when the structure is not valid
     */
    public ParsedOcspResponse(DerSequence sequence, boolean basic) throws ParseException
    {
        try
        {
            DerSequence basicResponse = sequence;
            if (basic)
            {
                DerSequence wrapper = new DerSequence(true);
                wrapper.add(Asn1Reader.read(new byte[] {0x0A, 0x01, STATUS_SUCCESSFUL}));
                DerSequence bytes = new DerSequence(true);
                bytes.add(new ObjectIdentifier(ObjectIdentifier.BASIC_OCSP_RESPONSE));
                bytes.add(new OctetString(sequence.getEncoded()));
                wrapper.add(new Asn1Tagged(bytes, 0, false));
                encoded = wrapper.getEncoded();
            }
            else
            {
                encoded = sequence.getEncoded();
                responseStatus = ((Asn1Integer) sequence.get(0)).getValue().intValue();
                if (responseStatus != STATUS_SUCCESSFUL || sequence.size() < 2)
                    return;
                DerSequence bytes = (DerSequence) ((Asn1Tagged) sequence.get(1)).getObject();
                if (!((ObjectIdentifier) bytes.get(0)).matches(ObjectIdentifier.BASIC_OCSP_RESPONSE))
                    throw new ParseException("unknown OCSP response type " + bytes.get(0), 0);
                basicResponse = (DerSequence) Asn1Reader.read(((OctetString) bytes.get(1)).getOctets());
            }
            readBasic(basicResponse);
        }
        catch (IOException | RuntimeException e)
        {
            throw new ParseException("invalid OCSP response: " + e, (int) sequence.getStartPosition());
        }
    }

    private void readBasic(DerSequence basic) throws IOException, ParseException
    {
        tbsResponseData = (DerSequence) basic.get(0);
        signatureAlgorithm = new AlgorithmIdentifier((DerSequence) basic.get(1));
        signature = BaseCertificate.bitString(basic.get(2));
        if (basic.size() > 3)
        {
            DerSequence certs = (DerSequence) ((Asn1Tagged) basic.get(3)).getObject();
            for (int i = 0; i < certs.size(); i++)
                certificates.add(new X509Cert(certs.get(i).getEncoded()));
        }
        int pos = 0;
        if (tbsResponseData.get(0) instanceof Asn1Tagged && ((Asn1Tagged) tbsResponseData.get(0)).getTagNo() == 0)
            pos++;
        responderId = (Asn1Tagged) tbsResponseData.get(pos++);
        producedAt = ((Asn1Time) tbsResponseData.get(pos++)).getDate();
        DerSequence responses = (DerSequence) tbsResponseData.get(pos++);
        certStatuses = new CertStatus[responses.size()];
        for (int i = 0; i < certStatuses.length; i++)
            certStatuses[i] = new CertStatus((DerSequence) responses.get(i));
        if (pos < tbsResponseData.size())
            responseExtensions = new ResponseExtensions((DerSequence) ((Asn1Tagged) tbsResponseData.get(pos)).getObject());
    }

    /**
     * @return the extension with the identifier in a SEQUENCE OF Extension, or null
     */
    static Extension findExtension(DerSequence extensions, ObjectIdentifier oid)
    {
        for (int i = 0; extensions != null && i < extensions.size(); i++)
        {
            DerSequence ext = (DerSequence) extensions.get(i);
            if (oid.equals(ext.get(0)))
            {
                try
                {
                    return Extension.parse(ext);
                }
                catch (IOException | ParseException e)
                {
                    Logger.warn("Unreadable OCSP extension " + oid + ": " + e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * @return the responseStatus, {@link #STATUS_SUCCESSFUL} or an error
     */
    public int getResponseStatus()
    {
        return responseStatus;
    }

    /**
     * @return the name of the responseStatus
     */
    public String getStatusString()
    {
        return responseStatus >= 0 && responseStatus < STATUS_NAMES.length ? STATUS_NAMES[responseStatus]
            : "status " + responseStatus;
    }

    /**
     * @return the single responses, or null where the response holds none
     */
    public CertStatus[] getCertStatuses()
    {
        return certStatuses == null ? null : certStatuses.clone();
    }

    /**
     * @return the single responses, as {@link #getCertStatuses()}
     */
    public CertStatus[] getCertStatus()
    {
        return getCertStatuses();
    }

    /**
     * @return when the response was signed
     */
    public Date getProducedAt()
    {
        return producedAt;
    }

    /**
     * @return the response extensions, or null
     */
    public ResponseExtensions getResponseExtensions()
    {
        return responseExtensions;
    }

    /**
     * @return the archive cutoff of the first single response, or null
     */
    public Date getArchiveCutoff()
    {
        Extension cutoff = certStatuses == null || certStatuses.length == 0 ? null
            : certStatuses[0].getExtension(ARCHIVE_CUTOFF);
        try
        {
            return cutoff == null ? null : ((Asn1Time) cutoff.readValue()).getDate();
        }
        catch (ParseException | ClassCastException e)
        {
            Logger.warn("Unreadable archive cutoff: " + e.getMessage());
            return null;
        }
    }

    /**
     * @return the certificates the response carries
     */
    public X509Cert[] getCertificates()
    {
        return certificates.toArray(new X509Cert[0]);
    }

    /**
     * @return the responder's certificate: the one the responder ID names among those carried, else null
     */
    public X509Cert getSigner()
    {
        for (X509Cert cert : certificates)
            if (isResponder(cert))
                return cert;
        return null;
    }

    private boolean isResponder(X509Cert cert)
    {
        try
        {
            if (responderId.getTagNo() == 1)
                return cert.getSubject().equals(new DistinguishedName((DerSequence) responderId.getObject()));
            Digester sha1 = new Digester();
            sha1.update(cert.getPublicKeyBytes());
            return Arrays.equals(sha1.digest(), ((OctetString) responderId.getObject()).getOctets());
        }
        catch (IOException | ParseException | RuntimeException e)
        {
            return false;
        }
    }

    /**
     * Checks the response's signature: with the key of the responder certificate it carries, or else with the key
     * of the issuer, who then signed it himself.
     *
     * @param issuer the issuer of the certificate asked about
     * @return whether the signature is valid
     */
    public boolean verifySignature(X509Cert issuer) throws IOException, VerificationException
    {
        X509Cert signer = getSigner();
        return BaseCertificate.verifySignature(signatureAlgorithm, tbsResponseData.getEncoded(), signature,
            signer != null ? signer : issuer);
    }

    /**
     * @return the encoded OCSPResponse
     */
    public byte[] getEncoded()
    {
        return encoded.clone();
    }

    @Override
    public String toString()
    {
        return "OCSP response " + getStatusString() + (producedAt == null ? "" : ", produced at " + producedAt)
            + (certStatuses == null ? "" : ", " + Arrays.toString(certStatuses));
    }
}
