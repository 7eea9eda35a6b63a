package seltato;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber INTEGER }: the key that names one certificate.
 */
public class CertKey extends Asn1Object
{
    private final DistinguishedName issuer;

    private final BigInteger serialNumber;

    private final DerSequence sequence = new DerSequence(true);

    /**
     * @param issuer the certificate's issuer
     * @param serialNumber the certificate's serial number
     */
    public CertKey(DistinguishedName issuer, BigInteger serialNumber)
    {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
        sequence.add(issuer);
        sequence.add(new Asn1Integer(serialNumber));
    }

    /**
     * @param other another key
     * @param withIssuer true to compare the issuers as well as the serial numbers, false for the serial numbers only
     * @return whether the keys name the same certificate
     */
    public boolean matches(CertKey other, boolean withIssuer)
    {
        return serialNumber.equals(other.serialNumber) && (!withIssuer || issuer.equals(other.issuer));
    }

    @Override
    protected byte[] derEncoding()
    {
        byte[] enc = sequence.derEncoding();
        headerLength = sequence.headerLength;
        return enc;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof CertKey && matches((CertKey) obj, true);
    }

    @Override
    public int hashCode()
    {
        return serialNumber.hashCode() * 31 + Arrays.hashCode(issuer.getEncoded());
    }

    @Override
    public String toString()
    {
        return "issuer '" + issuer + "', SN=0x" + serialNumber.toString(16);
    }
}
