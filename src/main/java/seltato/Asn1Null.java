package seltato;

/**
 * The ASN.1 NULL value.
 */
public class Asn1Null extends Asn1Object
{
    /**
     * Creates a NULL.
     */
    public Asn1Null()
    {
        setEncoding(0x05, new byte[0]);
    }

    @Override
    public String toString()
    {
        return "NULL";
    }
}
