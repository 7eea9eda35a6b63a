/*
 * Parses the extended key usage value into a list of key purpose identifiers at construction, then
 * answers whether any of them is OCSP signing.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The extended key usage extension: SEQUENCE OF KeyPurposeId.
 */
public class ExtendedKeyUsage extends Extension
{
    private static final byte[] OCSP_SIGNING = ObjectIdentifier.oid("1.3.6.1.5.5.7.3.9");

    /** The key purposes. */
    protected final List<ObjectIdentifier> usages = new ArrayList<>();

    ExtendedKeyUsage(DerSequence sequence) throws IOException, ParseException
    {
        // The superclass fills value with the extnValue octets, which readValue then parses.
        super(sequence);
        try
        {
            DerSequence seq = (DerSequence) readValue();
            for (int i = 0; i < seq.size(); i++)
                usages.add((ObjectIdentifier) seq.get(i));
        }
        catch (RuntimeException e)
        {
            // A value that is no sequence, or holds a non-identifier element, fails a cast here
            // and becomes a ParseException naming the extension.
            throw invalid(e);
        }
    }

    /**
     * @return whether the key may sign OCSP responses
     */
    public boolean isOcspSigning()
    {
        // An empty usage list yields false.
        for (ObjectIdentifier usage : usages)
            if (usage.matches(OCSP_SIGNING))
                return true;
        return false;
    }
}
