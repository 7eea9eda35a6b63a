package seltato;

import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * The elliptic curve domain parameters and the public point of an EC key.
 */
public class EcParameters
{
    private final ECParameterSpec spec;

    private final ECPoint point;

    /**
     * @param spec the domain parameters
     * @param point the public point
     */
    public EcParameters(ECParameterSpec spec, ECPoint point)
    {
        this.spec = spec;
        this.point = point;
    }

    /**
     * @return the size of the curve's field in bits
     */
    public int getFieldSize()
    {
        return spec.getCurve().getField().getFieldSize();
    }

    /**
     * @return the curve
     */
    public EcCurve getCurve()
    {
        return new EcCurve(spec);
    }

    /**
     * @return the domain parameters
     */
    public ECParameterSpec getParameterSpec()
    {
        return spec;
    }

    /**
     * @return the public point
     */
    public ECPoint getPublicPoint()
    {
        return point;
    }
}
