package seltato;

import java.math.BigInteger;

/**
 * An RSA public key: modulus and public exponent.
 */
public class RSAPublicKey
{
    final BigInteger modulus;

    final BigInteger exponent;

    /**
     * @param modulus the modulus
     * @param exponent the public exponent
     */
    public RSAPublicKey(BigInteger modulus, BigInteger exponent)
    {
        this.modulus = modulus;
        this.exponent = exponent;
    }
}
