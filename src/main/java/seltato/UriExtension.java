package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The authority information access extension: SEQUENCE OF AccessDescription { accessMethod OBJECT IDENTIFIER,
 * accessLocation GeneralName }, read for the URI of the OCSP responder.
 */
public class UriExtension extends Extension
{
    private static final byte[] OCSP = ObjectIdentifier.oid("1.3.6.1.5.5.7.48.1");

    private String uri;

    UriExtension(DerSequence sequence) throws IOException, ParseException
    {
        super(sequence);
        try
        {
            DerSequence seq = (DerSequence) readValue();
            for (int i = 0; i < seq.size() && uri == null; i++)
            {
                DerSequence description = (DerSequence) seq.get(i);
                GeneralName location = new GeneralName((Asn1Tagged) description.get(1));
                if (((ObjectIdentifier) description.get(0)).matches(OCSP) && location.getTagNo() == 6)
                    uri = location.toString();
            }
        }
        catch (RuntimeException e)
        {
            throw invalid(e);
        }
    }

    /**
     * @return the URI of the OCSP responder, or null if the extension names none
     */
    public String getUri()
    {
        return uri;
    }
}
