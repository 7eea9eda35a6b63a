package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * The authority key identifier extension: SEQUENCE { keyIdentifier [0] OCTET STRING OPTIONAL,
 * authorityCertIssuer [1] GeneralNames OPTIONAL, authorityCertSerialNumber [2] INTEGER OPTIONAL }.
 */
public class AuthorityKeyIdentifier extends Extension
{
    private byte[] keyId;

    private DistinguishedName issuerDn;

    private BigInteger serialNumber;

    AuthorityKeyIdentifier(DerSequence sequence) throws IOException, ParseException
    {
        super(sequence);
        try
        {
            DerSequence seq = (DerSequence) readValue();
            for (int i = 0; i < seq.size(); i++)
            {
                Asn1Tagged t = (Asn1Tagged) seq.get(i);
                if (t.getTagNo() == 0)
                    keyId = t.contents();
                else if (t.getTagNo() == 1)
                    issuerDn = GeneralName.firstDirectoryName((DerSequence) t.getObject(16));
                else if (t.getTagNo() == 2)
                    serialNumber = ((Asn1Integer) t.getObject(2)).getValue();
            }
        }
        catch (RuntimeException e)
        {
            throw invalid(e);
        }
    }

    /**
     * @return the key identifier of the issuer's key, or null
     */
    public byte[] getKeyId()
    {
        return keyId;
    }

    /**
     * @return the name of the issuer of the issuer's certificate, or null
     */
    public DistinguishedName getIssuerDn()
    {
        return issuerDn;
    }

    /**
     * @return the serial number of the issuer's certificate, or null
     */
    public BigInteger getSerialNumber()
    {
        return serialNumber;
    }
}
