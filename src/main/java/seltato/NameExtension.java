package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The subject alternative name extension: GeneralNames.
 */
public class NameExtension extends Extension
{
    private GeneralName generalName;

    NameExtension(DerSequence sequence) throws IOException, ParseException
    {
        super(sequence);
        try
        {
            DerSequence seq = (DerSequence) readValue();
            if (seq.size() > 0)
                generalName = new GeneralName((Asn1Tagged) seq.get(0));
        }
        catch (RuntimeException e)
        {
            throw invalid(e);
        }
    }

    /**
     * @return the first of the names, or null if there is none
     */
    public GeneralName getGeneralName()
    {
        return generalName;
    }
}
