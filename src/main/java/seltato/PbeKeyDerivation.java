package seltato;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The password-based key derivation of PKCS#12 (RFC 7292, appendix B.2) with SHA-1.
 */
public final class PbeKeyDerivation
{
    private static final int U = 20;

    private static final int V = 64;

    private PbeKeyDerivation()
    {
    }

    /**
     * @param password the password
     * @param id 1 for key material, 2 for an IV, 3 for a MAC key
     * @param salt the salt
     * @param iterations the iteration count
     * @param bmpPassword true where the password bytes are characters (ISO 8859-1) that are first written as a
     *        BMPString with two zero bytes at its end, as PKCS#12 wants; false to use the bytes as they are
     * @param length the number of bytes to derive
     * @return the derived bytes
     * @throws CipherException when the JDK has no SHA-1
     */
    public static byte[] derive(byte[] password, byte id, byte[] salt, int iterations, boolean bmpPassword,
        int length) throws CipherException
    {
        byte[] pass = password;
        if (bmpPassword)
        {
            pass = new byte[2 * password.length + 2];
            for (int i = 0; i < password.length; i++)
                pass[2 * i + 1] = password[i];
        }
        byte[] d = new byte[V];
        Arrays.fill(d, id);
        byte[] s = repeat(salt);
        byte[] p = repeat(pass);
        byte[] in = new byte[s.length + p.length];
        System.arraycopy(s, 0, in, 0, s.length);
        System.arraycopy(p, 0, in, s.length, p.length);
        byte[] result = new byte[length];
        MessageDigest sha1;
        try
        {
            sha1 = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new CipherException(e.getMessage());
        }
        for (int done = 0; done < length; done += U)
        {
            sha1.update(d);
            byte[] a = sha1.digest(in);
            for (int i = 1; i < iterations; i++)
                a = sha1.digest(a);
            System.arraycopy(a, 0, result, done, Math.min(U, length - done));
            // I_j = (I_j + B + 1) mod 2^(8v) for each block of I, B being A repeated to v bytes
            for (int j = 0; j < in.length; j += V)
            {
                int carry = 1;
                for (int k = V - 1; k >= 0; k--)
                {
                    carry += (in[j + k] & 0xff) + (a[k % U] & 0xff);
                    in[j + k] = (byte) carry;
                    carry >>>= 8;
                }
            }
        }
        return result;
    }

    /**
     * @return the bytes repeated to the next multiple of V
     */
    private static byte[] repeat(byte[] b)
    {
        byte[] result = new byte[(b.length + V - 1) / V * V];
        for (int i = 0; i < result.length; i++)
            result[i] = b[i % b.length];
        return result;
    }
}
