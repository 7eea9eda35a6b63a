package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * An RC2 key whose effective key bits come from the RC2 parameter version of RFC 2268 (160 = 40 bits,
 * 120 = 64 bits, 58 = 128 bits, 256 and above = the number itself). The key is as long as its effective bits.
 */
public class Rc2Key extends CipherAlgorithm
{
    /** The effective key bits, 0 where the parameters hold only the IV. */
    private final int effectiveKeyBits;

    /**
     * @param version the RC2 parameter version, or null where the parameters hold only the IV; the key is then
     *        16 bytes and all its bits are effective, as the JDK reads such parameters
     * @throws CipherException when the version is out of range
     */
    public Rc2Key(Integer version) throws CipherException
    {
        super("RC2", 8);
        if (version == null)
        {
            effectiveKeyBits = 0;
            return;
        }
        DerSequence parameters = new DerSequence(true);
        parameters.add(new Asn1Integer(BigInteger.valueOf(version)));
        parameters.add(new OctetString(new byte[8]));
        try
        {
            AlgorithmParameters decoder = AlgorithmParameters.getInstance("RC2");
            decoder.init(parameters.getEncoded());
            effectiveKeyBits = decoder.getParameterSpec(RC2ParameterSpec.class).getEffectiveKeyBits();
        }
        catch (GeneralSecurityException | IOException e)
        {
            throw new CipherException("RC2 version " + version + ": " + e.getMessage());
        }
    }

    /**
     * @return the length of the key in bytes
     */
    public int getKeyLength()
    {
        return effectiveKeyBits == 0 ? 16 : (effectiveKeyBits + 7) / 8;
    }

    @Override
    protected AlgorithmParameterSpec parameters(byte[] iv)
    {
        return effectiveKeyBits == 0 ? new IvParameterSpec(iv) : new RC2ParameterSpec(effectiveKeyBits, iv);
    }
}
