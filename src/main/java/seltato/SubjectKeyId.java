package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The subject key identifier extension: an OCTET STRING identifying the certificate's key.
 */
public class SubjectKeyId extends Extension
{
    private byte[] keyId;

    SubjectKeyId(DerSequence sequence) throws IOException, ParseException
    {
        super(sequence);
        try
        {
            keyId = ((OctetString) readValue()).getOctets();
        }
        catch (RuntimeException e)
        {
            throw invalid(e);
        }
    }

    /**
     * @return the key identifier
     */
    public byte[] getKeyId()
    {
        return keyId;
    }
}
