package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The extended key usage extension, as {@link Extension#parse(DerSequence)} creates it.
 */
public class ExtKeyUsage extends ExtendedKeyUsage
{
    ExtKeyUsage(DerSequence sequence) throws IOException, ParseException
    {
        super(sequence);
    }

    /**
     * @return whether the extension names any key purpose
     */
    public boolean hasUsages()
    {
        return !usages.isEmpty();
    }
}
