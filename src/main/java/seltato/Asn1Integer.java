/*
 * Holds an INTEGER as a BigInteger. Built values take their DER contents from the two's-complement
 * bytes of the value. Read values rebuild the BigInteger from the contents once the reader has set
 * the encoding.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * An ASN.1 INTEGER (or ENUMERATED, when read).
 */
public class Asn1Integer extends Asn1Object
{
    private BigInteger value;

    /**
     * @param value the integer
     */
    public Asn1Integer(BigInteger value)
    {
        this.value = value;
        setEncoding(0x02, value.toByteArray());
    }

    Asn1Integer()
    {
    }

    @Override
    void decoded(int contentLength) throws ParseException
    {
        // Empty contents carry no value, and BigInteger rejects an empty array, so they are
        // refused here.
        if (contentLength == 0)
            throw new ParseException("INTEGER without contents", (int) startPosition);
        value = new BigInteger(contents());
    }

    /**
     * @return the integer
     */
    public BigInteger getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value.toString();
    }
}
