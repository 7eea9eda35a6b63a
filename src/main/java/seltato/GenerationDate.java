package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * The extension with the date on which the certificate was generated (a GeneralizedTime).
 */
public class GenerationDate extends Extension
{
    GenerationDate(DerSequence sequence) throws IOException, ParseException
    {
        super(sequence);
    }

    /**
     * @return the date of generation
     * @throws ParseException when the value is no time
     */
    public Date getDate() throws ParseException
    {
        try
        {
            return ((Asn1Time) readValue()).getDate();
        }
        catch (ClassCastException e)
        {
            throw invalid(e);
        }
    }
}
