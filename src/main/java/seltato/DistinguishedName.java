package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An X.500 name: Name ::= SEQUENCE OF RelativeDistinguishedName, each a SET OF AttributeTypeAndValue.
 * Two names are equal when their encodings are.
 */
public class DistinguishedName extends Asn1Object
{
    private static final String[][] TYPES = {
        {"2.5.4.3", "CN"}, {"2.5.4.4", "SURNAME"}, {"2.5.4.5", "SERIALNUMBER"}, {"2.5.4.6", "C"},
        {"2.5.4.7", "L"}, {"2.5.4.8", "ST"}, {"2.5.4.9", "STREET"}, {"2.5.4.10", "O"}, {"2.5.4.11", "OU"},
        {"2.5.4.12", "T"}, {"2.5.4.42", "GIVENNAME"}, {"2.5.4.65", "PSEUDONYM"},
        {"1.2.840.113549.1.9.1", "E"}, {"0.9.2342.19200300.100.1.25", "DC"}};

    private static final String CN = "2.5.4.3";

    private static final String O = "2.5.4.10";

    private static final String OU = "2.5.4.11";

    private final DerSequence sequence;

    /** The attributes in the order of the encoding: dotted type, value text, and whether a new RDN starts. */
    private final List<String[]> attributes = new ArrayList<>();

    /**
     * Reads a name.
     *
     * @throws ParseException when the sequence is no Name
     */
    public DistinguishedName(DerSequence sequence) throws ParseException
    {
        this.sequence = sequence;
        startPosition = sequence.getStartPosition();
        headerLength = sequence.headerLength;
        try
        {
            for (int i = 0; i < sequence.size(); i++)
            {
                DerSequence rdn = (DerSequence) sequence.get(i);
                for (int j = 0; j < rdn.size(); j++)
                {
                    DerSequence atv = (DerSequence) rdn.get(j);
                    Asn1Object value = atv.get(1);
                    String text = value instanceof Asn1String ? ((Asn1String) value).getString()
                        : "#" + Hex.toHex(value.getEncoded());
                    attributes.add(new String[] {atv.get(0).toString(), text, j == 0 ? "" : "+"});
                }
            }
        }
        catch (ClassCastException | IndexOutOfBoundsException | java.io.IOException e)
        {
            throw new ParseException("invalid name: " + e, (int) startPosition);
        }
    }

    /**
     * @return the value of the first attribute of the type, or null
     */
    String getValue(String dottedType)
    {
        for (String[] a : attributes)
            if (a[0].equals(dottedType))
                return a[1];
        return null;
    }

    /**
     * @return the name as text, the last RDN first (RFC 4514), e.g. "CN=Name, O=Organization, C=DE"
     */
    public String getName()
    {
        return format(false);
    }

    /**
     * @return the name as text, as {@link #getName()}
     */
    public String asString()
    {
        return getName();
    }

    /**
     * @return the common name, or else the whole name
     */
    public String getDisplayName()
    {
        String cn = getCommonName();
        return cn != null ? cn : getName();
    }

    /**
     * @return the common name, or null
     */
    public String getCommonName()
    {
        return getValue(CN);
    }

    /**
     * @return the organization, or null
     */
    public String getOrganization()
    {
        return getValue(O);
    }

    /**
     * @return the organizational unit, or null
     */
    public String getOrganizationalUnit()
    {
        return getValue(OU);
    }

    /**
     * @param multiLine true for one relative distinguished name a line, false for one line
     * @return the name as text, the last RDN first
     */
    public String format(boolean multiLine)
    {
        List<String> rdns = new ArrayList<>();
        for (String[] a : attributes)
        {
            String type = a[0];
            for (String[] t : TYPES)
                if (t[0].equals(a[0]))
                    type = t[1];
            if (a[2].isEmpty())
                rdns.add(0, type + "=" + a[1]);
            else
                rdns.set(0, rdns.get(0) + "+" + type + "=" + a[1]);
        }
        return String.join(multiLine ? "\n" : ", ", rdns);
    }

    @Override
    public String format(String indent, boolean indentFirst)
    {
        return (indentFirst ? indent : "") + getName();
    }

    @Override
    protected byte[] derEncoding()
    {
        return sequence.derEncoding();
    }

    @Override
    public byte[] getEncoded()
    {
        return sequence.getEncoded();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof DistinguishedName && Arrays.equals(getEncoded(), ((DistinguishedName) obj).getEncoded());
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(getEncoded());
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
