package seltato;

import java.text.ParseException;
import java.util.Arrays;

/**
 * Helpers for keys and blocks that an RSA private or public key operation gives.
 */
public final class KeyUtils
{
    private KeyUtils()
    {
    }

    /**
     * Takes the key out of key material that is still an RSA-decrypted PKCS#1 v1.5 block (type 2:
     * 00 02 nonzero padding 00 key); the leading 00 may be missing.
     *
     * @return the key, or the material unchanged where it is no such block
     */
    public static byte[] normalizeKey(byte[] keyMaterial)
    {
        byte[] key = unpad(keyMaterial, 2);
        return key == null ? keyMaterial : key;
    }

    /**
     * Reads the DigestInfo of an RSA signature.
     *
     * @param block the signature after the public key operation
     * @param padded true where the block still has its PKCS#1 v1.5 type 1 padding (00 01 FF..FF 00 DigestInfo;
     *        the leading 00 may be missing); false where it is the DigestInfo alone
     * @param expected the digest algorithm the caller expects, or null to take any
     * @throws ParseException when the padding or the DigestInfo is not valid or names another digest algorithm
     */
    public static DigestInfo decodeDigestInfo(byte[] block, boolean padded, ObjectIdentifier expected)
        throws ParseException
    {
        byte[] der = padded ? unpad(block, 1) : block;
        if (der == null)
            throw new ParseException("no PKCS#1 v1.5 signature block", 0);
        Asn1Object digestInfo = Asn1Reader.parse(der);
        if (!(digestInfo instanceof DerSequence))
            throw new ParseException("DigestInfo is no SEQUENCE", 0);
        return new DigestInfo((DerSequence) digestInfo, expected);
    }

    /**
     * @return what follows the PKCS#1 v1.5 padding of the block type, or null where the block has none
     */
    private static byte[] unpad(byte[] block, int type)
    {
        int i = block.length > 0 && block[0] == 0 ? 1 : 0;
        if (i >= block.length || block[i] != type)
            return null;
        int start = ++i;
        for (; i < block.length && block[i] != 0; i++)
            if (type == 1 && block[i] != (byte) 0xFF)
                return null;
        if (i >= block.length || i - start < 8)
            return null;
        return Arrays.copyOfRange(block, i + 1, block.length);
    }
}
