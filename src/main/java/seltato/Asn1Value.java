package seltato;

/**
 * An ASN.1 value of a universal type that has no class of its own, e.g. BOOLEAN or BIT STRING.
 */
public class Asn1Value extends Asn1Object
{
    Asn1Value()
    {
    }

    /**
     * @return the identifier octet, e.g. 0x03 for a BIT STRING
     */
    public int getTag()
    {
        return encoding[0] & 0xFF;
    }

    /**
     * @return a copy of the contents octets
     */
    public byte[] getContents()
    {
        return contents();
    }

    @Override
    public String toString()
    {
        return "[" + getTag() + "] " + Hex.toHex(contents());
    }
}
