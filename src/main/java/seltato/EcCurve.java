package seltato;

import java.math.BigInteger;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;

/**
 * The curve of EC domain parameters.
 */
public class EcCurve
{
    final ECParameterSpec spec;

    EcCurve(ECParameterSpec spec)
    {
        this.spec = spec;
    }

    /**
     * @return the field: the prime of a prime field, the reduction polynomial (as bits) of a binary field
     */
    public BigInteger getField()
    {
        if (spec.getCurve().getField() instanceof ECFieldFp)
            return ((ECFieldFp) spec.getCurve().getField()).getP();
        return ((ECFieldF2m) spec.getCurve().getField()).getReductionPolynomial();
    }
}
