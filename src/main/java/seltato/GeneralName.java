package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * An X.509 GeneralName: a context tagged choice of an e-mail address [1], a DNS name [2], a directory name [4],
 * a URI [6], an IP address [7] and others.
 */
public class GeneralName
{
    private final Asn1Tagged value;

    /**
     * @param value the tagged value that was read
     */
    public GeneralName(Asn1Tagged value)
    {
        this.value = value;
    }

    /**
     * @return the tag number of the choice
     */
    public int getTagNo()
    {
        return value.getTagNo();
    }

    /**
     * @return the directory name [4], or null if this is another kind of name
     * @throws ParseException when the name cannot be read
     */
    public DistinguishedName getDirectoryName() throws ParseException
    {
        if (value.getTagNo() != 4 || !(value.getObject() instanceof DerSequence))
            return null;
        return new DistinguishedName((DerSequence) value.getObject());
    }

    /**
     * @return the first directory name of a GeneralNames sequence, or null if there is none
     */
    static DistinguishedName firstDirectoryName(DerSequence generalNames) throws ParseException
    {
        for (int i = 0; i < generalNames.size(); i++)
            if (generalNames.get(i) instanceof Asn1Tagged)
            {
                DistinguishedName dn = new GeneralName((Asn1Tagged) generalNames.get(i)).getDirectoryName();
                if (dn != null)
                    return dn;
            }
        return null;
    }

    /**
     * @return the text of an e-mail address, a DNS name or a URI, the directory name as text, or else the
     *     contents in hexadecimal digits
     */
    @Override
    public String toString()
    {
        switch (value.getTagNo())
        {
            case 1:
            case 2:
            case 6:
                return new String(value.contents(), StandardCharsets.US_ASCII);
            case 4:
                try
                {
                    return String.valueOf(getDirectoryName());
                }
                catch (ParseException e)
                {
                    return value.toString();
                }
            default:
                return "[" + value.getTagNo() + "] " + Hex.toHex(value.contents());
        }
    }
}
