package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The signer-attributes attribute (RFC 5126, explicit tags): SignerAttribute ::= SEQUENCE OF CHOICE {
 * claimedAttributes [0] SEQUENCE OF Attribute, certifiedAttributes [1] AttributeCertificate }, here with the
 * signer's attribute certificates as certified attributes.
 */
public class AttributeCertificatesAttribute extends Asn1Attribute
{
    static final byte[] SIGNER_ATTRIBUTES = ObjectIdentifier.oid("1.2.840.113549.1.9.16.2.18");

    /**
     * @param certificates the signer's attribute certificates
     */
    public AttributeCertificatesAttribute(AttributeCertificate[] certificates)
    {
        super(new ObjectIdentifier(SIGNER_ATTRIBUTES), values(certificates));
    }

    private static DerSequence values(AttributeCertificate[] certificates)
    {
        DerSequence choices = new DerSequence(true);
        for (AttributeCertificate c : certificates)
            choices.add(new Asn1Tagged(c, 1, false));
        DerSequence set = new DerSequence(false);
        set.add(choices);
        return set;
    }

    /**
     * @param attribute a signer-attributes attribute
     * @param tagNo 0 for the claimed attributes, 1 for the attribute certificates
     * @return the choices of that tag: DerSequence (Attribute) for 0, AttributeCertificate for 1
     */
    static List<Object> read(Asn1Attribute attribute, int tagNo) throws ParseException
    {
        List<Object> result = new ArrayList<>();
        DerSequence choices = (DerSequence) attribute.getValues().get(0);
        for (int i = 0; i < choices.size(); i++)
        {
            Asn1Tagged choice = (Asn1Tagged) choices.get(i);
            if (choice.getTagNo() != tagNo)
                continue;
            DerSequence content = (DerSequence) choice.getObject();
            try
            {
                if (tagNo == 1)
                    result.add(new AttributeCertificate(content.getEncoded()));
                else
                    for (int j = 0; j < content.size(); j++)
                        result.add(content.get(j));
            }
            catch (IOException e)
            {
                throw new ParseException(e.getMessage(), (int) choice.getStartPosition());
            }
        }
        return result;
    }
}
