package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * CertificateSet ::= SET OF CertificateChoices of a SignedData: X.509 certificates and, as [2], version 2
 * attribute certificates. Other choices are kept in the encoding while the set is unchanged, and are not offered.
 */
public class CertificateSet extends Asn1Object
{
    private final List<BaseCertificate> certificates = new ArrayList<>();

    private DerSequence read;

    /** Creates an empty set. */
    public CertificateSet()
    {
    }

    /**
     * Reads a set.
     *
     * @throws ParseException when a certificate cannot be read
     */
    public CertificateSet(DerSequence set) throws ParseException
    {
        read = set;
        for (int i = 0; i < set.size(); i++)
        {
            Asn1Object c = set.get(i);
            try
            {
                if (c instanceof DerSequence)
                    certificates.add(new X509Cert(c.getEncoded()));
                else if (c instanceof Asn1Tagged && ((Asn1Tagged) c).getTagNo() == 2)
                    certificates.add(new AttributeCertificate(((Asn1Tagged) c).getObject(16).getEncoded()));
                else
                    Logger.info("Ignoring certificate choice " + c + " in SignedData.");
            }
            catch (IOException e)
            {
                throw new ParseException(e.getMessage(), (int) c.getStartPosition());
            }
        }
    }

    /**
     * @return the number of certificates
     */
    public int size()
    {
        return certificates.size();
    }

    /**
     * @return the certificate at the index
     */
    public BaseCertificate get(int index)
    {
        return certificates.get(index);
    }

    /**
     * Adds a certificate.
     */
    public void add(BaseCertificate certificate)
    {
        certificates.add(certificate);
        read = null;
    }

    @Override
    boolean isUnchanged()
    {
        return read != null && read.isUnchanged();
    }

    @Override
    protected byte[] derEncoding()
    {
        if (read != null)
        {
            headerLength = read.headerLength;
            return read.derEncoding();
        }
        DerSequence set = new DerSequence(false);
        for (BaseCertificate c : certificates)
        {
            if (c instanceof AttributeCertificate)
                set.add(new Asn1Tagged(c, 2, true));
            else
                set.add(c);
        }
        encoding = set.derEncoding();
        headerLength = set.headerLength;
        return encoding;
    }

    @Override
    public String format(String indent, boolean indentFirst)
    {
        StringBuilder sb = new StringBuilder(indentFirst ? indent : "").append("{\n");
        for (BaseCertificate c : certificates)
            sb.append(indent).append("    ").append(c).append('\n');
        return sb.append(indent).append('}').toString();
    }
}
