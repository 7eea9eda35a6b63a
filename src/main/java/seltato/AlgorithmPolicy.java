package seltato;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Which algorithms are suitable for signatures, and until when: a plain table, not a configurable feature.
 * A signature made on or after an algorithm's expiry date is reported as made with an unsuitable algorithm.
 *
 * <pre>
 * digest                    suitable for signatures made before
 *   MD2, MD5                  2005-01-01
 *   SHA-1                     2016-01-01
 *   any other                 no end known
 * RSA key (modulus bits)
 *   below 1024                2009-01-01
 *   below 1976                2017-01-01
 *   1976 and more             no end known
 * ECDSA key (field bits)
 *   below 224                 2017-01-01
 *   224 and more              no end known
 * padding (PKCS#1 v1.5, PSS)  no end known
 * </pre>
 *
 * Events: 55 (argument: the algorithm) when it was suitable, 6020 when it was not.
 */
final class AlgorithmPolicy
{
    private AlgorithmPolicy()
    {
    }

    private static Date day(int year)
    {
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, 0, 1);
        return c.getTime();
    }

    /** @return the expiry of a digest by its JDK name, null if no end is known */
    static Date digestExpiry(String name)
    {
        if (name.equals("MD2") || name.equals("MD5"))
            return day(2005);
        return name.equals("SHA-1") ? day(2016) : null;
    }

    /** @return the expiry of an RSA key of the length, null if no end is known or the length is unknown */
    static Date rsaExpiry(int keyLen)
    {
        if (keyLen < 0)
            return null;
        return keyLen < 1024 ? day(2009) : keyLen < 1976 ? day(2017) : null;
    }

    /** @return the expiry of an ECDSA key over a field of the size, null if no end is known */
    static Date ecExpiry(int fieldSize)
    {
        return fieldSize >= 0 && fieldSize < 224 ? day(2017) : null;
    }

    /**
     * Checks one algorithm against its expiry at the time of the signature (exeTime, else exeDate, else now).
     *
     * @throws VerificationException when the algorithm was unsuitable, strict is set and abstractSig is not
     */
    static void check(String algorithm, Date expiry, Date exeDate, Date exeTime, boolean abstractSig, boolean strict,
        Vector<CheckEvent> issues) throws VerificationException
    {
        Date at = exeTime != null ? exeTime : exeDate != null ? exeDate : new Date();
        boolean suitable = expiry == null || at.before(expiry);
        if (issues != null)
            issues.add(new CheckEvent(suitable ? 55 : 6020, algorithm));
        if (!suitable)
        {
            Logger.warn(algorithm + " is not suitable for signatures made at " + at);
            if (strict && !abstractSig)
                throw new VerificationException(algorithm + " is not suitable for signatures made at " + at);
        }
    }
}
