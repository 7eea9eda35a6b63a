package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * Verifies RSA signatures over a hash, PKCS#1 v1.5 or RSASSA-PSS (RFC 8017), and rates RSA key lengths by
 * {@link AlgorithmPolicy}.
 */
public class RSAValidator implements SignatureVerifier
{
    /**
     * Verifies an RSA signature over a hash.
     *
     * @param signature the signature value
     * @param hash the hash that was signed
     * @param saltLen the PSS salt length, 0 for PKCS#1 v1.5
     * @param hashAlg the hash algorithm, also that of PSS's mask generation
     * @param key the signer's key
     * @return whether the signature is valid
     * @throws SigningException when the hash algorithm is not known
     */
    public static boolean verify(byte[] signature, byte[] hash, int saltLen, ObjectIdentifier hashAlg, RSAPublicKey key)
        throws SigningException
    {
        BigInteger s = new BigInteger(1, signature);
        if (hash == null || s.compareTo(key.modulus) >= 0)
            return false;
        BigInteger m = s.modPow(key.exponent, key.modulus);
        if (saltLen == 0)
        {
            try
            {
                DigestInfo di = KeyUtils.decodeDigestInfo(m.toByteArray(), true, null);
                return di.getAlgorithmOid().equals(hashAlg) && Arrays.equals(di.getDigest(), hash);
            }
            catch (ParseException e)
            {
                return false;
            }
        }
        return verifyPss(m, key.modulus.bitLength() - 1, hash, saltLen, DigestFactory.create(hashAlg));
    }

    private static boolean verifyPss(BigInteger m, int emBits, byte[] mHash, int sLen, HashAlgorithm h)
    {
        int emLen = (emBits + 7) / 8;
        int hLen = h.getDigestLength();
        byte[] em = toBytes(m, emLen);
        if (em == null || emLen < hLen + sLen + 2 || em[emLen - 1] != (byte) 0xBC)
            return false;
        byte[] hh = Arrays.copyOfRange(em, emLen - hLen - 1, emLen - 1);
        byte[] db = mgf1(h, hh, emLen - hLen - 1);
        for (int i = 0; i < db.length; i++)
            db[i] ^= em[i];
        int topBits = 8 * emLen - emBits;
        if ((em[0] & (0xFF << (8 - topBits))) != 0)
            return false;
        db[0] &= 0xFF >>> topBits;
        int ps = emLen - hLen - sLen - 2;
        for (int i = 0; i < ps; i++)
            if (db[i] != 0)
                return false;
        if (db[ps] != 1)
            return false;
        h.reset();
        h.update(new byte[8]);
        h.update(mHash);
        h.update(Arrays.copyOfRange(db, db.length - sLen, db.length));
        return Arrays.equals(h.digest(), hh);
    }

    private static byte[] toBytes(BigInteger v, int len)
    {
        byte[] b = v.toByteArray();
        int skip = b.length > len ? b.length - len : 0;
        for (int i = 0; i < skip; i++)
            if (b[i] != 0)
                return null;
        byte[] r = new byte[len];
        System.arraycopy(b, skip, r, len - (b.length - skip), b.length - skip);
        return r;
    }

    private static byte[] mgf1(HashAlgorithm h, byte[] seed, int len)
    {
        byte[] mask = new byte[len];
        for (int counter = 0, pos = 0; pos < len; counter++)
        {
            h.reset();
            h.update(seed);
            h.update(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8),
                (byte) counter});
            byte[] d = h.digest();
            int n = Math.min(d.length, len - pos);
            System.arraycopy(d, 0, mask, pos, n);
            pos += n;
        }
        return mask;
    }

    @Override
    public void verify(Date exeDate, Date exeTime, boolean abstractSig, int keyLen, int keyLenFull, boolean strict,
        Vector<CheckEvent> issues) throws VerificationException
    {
        AlgorithmPolicy.check("RSA-" + keyLen, computeExpirationDates(keyLen, keyLenFull), exeDate, exeTime,
            abstractSig, strict, issues);
    }

    @Override
    public Date computeExpirationDates(int keyLen, int keyLenFull)
    {
        return AlgorithmPolicy.rsaExpiry(keyLen);
    }
}
