package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * An attribute certificate (RFC 5755): AttributeCertificateInfo ::= SEQUENCE { version, holder Holder, issuer
 * AttCertIssuer, signature AlgorithmIdentifier, serialNumber INTEGER, attrCertValidityPeriod SEQUENCE { notBefore,
 * notAfter GeneralizedTime }, attributes SEQUENCE OF Attribute, issuerUniqueID BIT STRING OPTIONAL, extensions
 * OPTIONAL }.
 */
public class AttributeCertificate extends ChainCertificate
{
    private BigInteger holderSerialNumber;

    private String attributes;

    /**
     * Reads an attribute certificate.
     *
     * @param encoded the DER encoding
     * @throws IOException when the data is no attribute certificate
     */
    public AttributeCertificate(byte[] encoded) throws IOException
    {
        super(encoded);
        try
        {
            int pos = tbs.get(0) instanceof Asn1Integer ? 1 : 0;
            DerSequence holder = (DerSequence) tbs.get(pos);
            for (int i = 0; i < holder.size(); i++)
                if (((Asn1Tagged) holder.get(i)).getTagNo() == 0)
                    holderSerialNumber =
                        ((Asn1Integer) ((DerSequence) ((Asn1Tagged) holder.get(i)).getObject(16)).get(1)).getValue();
            // v2Form [0] starts with the issuer's GeneralNames; v1Form is GeneralNames
            Asn1Object issuerNames = tbs.get(pos + 1);
            if (issuerNames instanceof Asn1Tagged)
                issuerNames = ((DerSequence) ((Asn1Tagged) issuerNames).getObject(16)).get(0);
            issuer = GeneralName.firstDirectoryName((DerSequence) issuerNames);
            serialNumber = ((Asn1Integer) tbs.get(pos + 3)).getValue();
            DerSequence validity = (DerSequence) tbs.get(pos + 4);
            notBefore = ((Asn1Time) validity.get(0)).getDate();
            notAfter = ((Asn1Time) validity.get(1)).getDate();
            DerSequence attrs = (DerSequence) tbs.get(pos + 5);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < attrs.size(); i++)
            {
                DerSequence attr = (DerSequence) attrs.get(i);
                sb.append(i == 0 ? "" : "; ").append(attr.get(0).format("", false)).append(" = ")
                    .append(attr.get(1).format("", false));
            }
            attributes = sb.toString();
            if (tbs.get(tbs.size() - 1) instanceof DerSequence && tbs.size() > pos + 6)
                readExtensions((DerSequence) tbs.get(tbs.size() - 1));
        }
        catch (ParseException | RuntimeException e)
        {
            throw invalid(e);
        }
    }

    /**
     * @return the serial number of the holder's public key certificate, or null if the holder is named otherwise
     */
    public BigInteger getHolderSerialNumber()
    {
        return holderSerialNumber;
    }

    /**
     * @return the attributes as text: each type with its values
     */
    public String getAttributes()
    {
        return attributes;
    }

    /**
     * @return the key identifier of the authority key identifier extension, or null
     */
    @Override
    public byte[] getKeyId()
    {
        Extension[] aki = getExtensions(new ObjectIdentifier(ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER));
        return aki == null ? null : ((AuthorityKeyIdentifier) aki[0]).getKeyId();
    }

    /**
     * @return the holder, issuer, serial number and validity
     */
    @Override
    public String toString()
    {
        return "attribute certificate of the holder SN=0x"
            + (holderSerialNumber == null ? "?" : holderSerialNumber.toString(16)) + ", " + super.toString();
    }
}
