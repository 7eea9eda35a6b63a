package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The key usage extension: a BIT STRING of digitalSignature (0), nonRepudiation (1), keyEncipherment (2),
 * dataEncipherment (3), keyAgreement (4), keyCertSign (5), cRLSign (6), encipherOnly (7), decipherOnly (8).
 */
public class KeyUsageExtension extends Extension
{
    private byte[] bits;

    KeyUsageExtension(DerSequence sequence) throws IOException, ParseException
    {
        super(sequence);
        try
        {
            bits = ((Asn1Value) readValue()).getContents();
        }
        catch (RuntimeException e)
        {
            throw invalid(e);
        }
    }

    /**
     * @return whether the bit with the number is set
     */
    boolean hasBit(int bit)
    {
        int index = 1 + bit / 8;
        return index < bits.length && (bits[index] & (0x80 >> (bit % 8))) != 0;
    }

    /**
     * @return whether the key may make digital signatures
     */
    public boolean hasDigitalSignature()
    {
        return hasBit(0);
    }

    /**
     * @return whether the key may make signatures of non-repudiation
     */
    public boolean hasNonRepudiation()
    {
        return hasBit(1);
    }
}
