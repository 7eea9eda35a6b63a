/*
 * Checks EncryptedContentInfo, which reads a CMS EncryptedData, decrypts it and encrypts the
 * plaintext again. The content comes from BouncyCastle and from JDK ciphers. bc, jdk and ed build
 * the encodings, and parse turns them into an EncryptedContentInfo. check requires both decryption
 * back to DATA and re-encryption to the identical ciphertext. The last test feeds decrypt and
 * KeyUtils raw RSA results that still hold their padding.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.text.ParseException;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.EncryptedData;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEncryptedData;
import org.bouncycastle.cms.CMSEncryptedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.operator.OutputEncryptor;
import org.junit.jupiter.api.Test;

class EncryptedContentInfoTest
{
    /**
     * 1500 bytes of i*7 truncated to a byte, so each run encrypts the same plaintext over many
     * cipher blocks.
     */
    private static final byte[] DATA = new byte[1500];

    static
    {
        for (int i = 0; i < DATA.length; i++)
            DATA[i] = (byte) (i * 7);
    }

    /** Parses the DER or BER EncryptedData. */
    private static EncryptedContentInfo parse(byte[] encryptedData) throws Exception
    {
        return new EncryptedContentInfo((DerSequence) Asn1Reader.parse(encryptedData));
    }

    /** Decrypts, and encrypts again to the same bytes. */
    private static void check(EncryptedContentInfo eci, int type, byte[] key) throws Exception
    {
        // The second comparison holds only if encrypt reuses the parsed IV or salt with the same
        // key. type is the cipher code each test pairs with its algorithm.
        assertArrayEquals(DATA, eci.decrypt(key));
        assertArrayEquals(eci.encryptedContent, eci.encrypt(type, key, DATA));
    }

    /** An EncryptedData whose content the JDK encrypted. */
    private static byte[] jdk(String oid, ASN1Encodable params, String cipher, Key key, AlgorithmParameterSpec spec)
        throws Exception
    {
        Cipher c = Cipher.getInstance(cipher);
        c.init(Cipher.ENCRYPT_MODE, key, spec);
        // Only the ciphertext comes from the JDK, so the OID and parameters the caller writes
        // around it must describe what the cipher did.
        return ed(oid, params, new DEROctetString(c.doFinal(DATA)));
    }

    private static byte[] ed(String oid, ASN1Encodable params, ASN1OctetString content) throws Exception
    {
        return new EncryptedData(new org.bouncycastle.asn1.cms.EncryptedContentInfo(CMSObjectIdentifiers.data,
            new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), params), content)).getEncoded();
    }

    /** An EncryptedData made by BouncyCastle with the unprotected attributes given, returned with its key. */
    private static byte[][] bc(ASN1ObjectIdentifier alg, Attribute... unprotected) throws Exception
    {
        OutputEncryptor enc = new JceCMSContentEncryptorBuilder(alg).build();
        CMSEncryptedDataGenerator g = new CMSEncryptedDataGenerator();
        if (unprotected.length > 0)
            g.setUnprotectedAttributeGenerator(
                new SimpleAttributeTableGenerator(new AttributeTable(new DERSet(unprotected))));
        CMSEncryptedData cms = g.generate(new CMSProcessableByteArray(DATA), enc);
        // Returns the inner EncryptedData re-encoded as BER, together with the raw content key
        // BouncyCastle generated.
        return new byte[][] {cms.toASN1Structure().getContent().toASN1Primitive().getEncoded("BER"),
            (byte[]) enc.getKey().getRepresentation()};
    }

    @Test
    void decryptsAndEncryptsCmsEncryptedData() throws Exception
    {
        ASN1ObjectIdentifier[] algs = {CMSAlgorithm.DES_EDE3_CBC, CMSAlgorithm.RC2_CBC, CMSAlgorithm.AES128_CBC,
            CMSAlgorithm.AES192_CBC, CMSAlgorithm.AES256_CBC};
        // Type codes paired by position with the algorithms above.
        int[] types = {0, 1, 3, 4, 5};
        for (int i = 0; i < algs.length; i++)
        {
            byte[][] made = bc(algs[i]);
            EncryptedContentInfo eci = parse(made[0]);
            check(eci, types[i], made[1]);
            // The parsed value must also re-encode to BouncyCastle's exact bytes, and its
            // formatted text must name the algorithm OID.
            assertArrayEquals(made[0], eci.getEncoded());
            assertTrue(eci.format("", true).contains(algs[i].getId()), eci.format("", true));
        }
    }

    @Test
    void decryptsEncryptedDataWithUnprotectedAttributes() throws Exception
    {
        byte[][] made = bc(CMSAlgorithm.AES128_CBC,
            new Attribute(CMSObjectIdentifiers.data, new DERSet(CMSObjectIdentifiers.data)));
        assertArrayEquals(DATA, parse(made[0]).decrypt(made[1]));
    }

    @Test
    void decryptsRc2WithIvAloneAndPasswordSchemes() throws Exception
    {
        byte[] key = Arrays.copyOf(DATA, 16);
        // RC2 parameters are the IV octet string alone, with no version field. The 16-byte key and
        // 8-byte IV are both cut from DATA.
        byte[] iv = Arrays.copyOfRange(DATA, 16, 24);
        check(parse(jdk("1.2.840.113549.3.2", new DEROctetString(iv), "RC2/CBC/PKCS5Padding",
            new SecretKeySpec(key, "RC2"), new IvParameterSpec(iv))), 1, key);

        // Password-based schemes reuse iv as the salt with 1000 iterations, and the key handed to
        // check is the password's bytes.
        PBEParameterSpec spec = new PBEParameterSpec(iv, 1000);
        PKCS12PBEParams params = new PKCS12PBEParams(iv, 1000);
        String[] oids = {"1.2.840.113549.1.12.1.3", "1.2.840.113549.1.12.1.6"};
        String[] ciphers = {"PBEWithSHA1AndDESede", "PBEWithSHA1AndRC2_40"};
        int[] types = {6, 2};
        for (int i = 0; i < 2; i++)
        {
            Key pbe = SecretKeyFactory.getInstance(ciphers[i]).generateSecret(new PBEKeySpec("password".toCharArray()));
            check(parse(jdk(oids[i], params, ciphers[i], pbe, spec)), types[i], "password".getBytes());
        }
    }

    @Test
    void rejectsWrongKeyLengthAndUnknownAlgorithm() throws Exception
    {
        byte[][] made = bc(CMSAlgorithm.AES128_CBC);
        // A 15-byte key is one short of AES-128, so decrypt throws CipherException.
        assertThrows(CipherException.class, () -> parse(made[0]).decrypt(new byte[15]));
        // AES-128-GCM
        assertThrows(ParseException.class, () -> parse(ed("2.16.840.1.101.3.4.1.6", null,
            new BEROctetString(DATA))));
    }

    @Test
    void readsKeyAndDigestInfoOutOfRsaBlocks() throws Exception
    {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair pair = gen.generateKeyPair();
        RSAPrivateKey priv = (RSAPrivateKey) pair.getPrivate();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();

        // key transport: the recipient's RSA result still holds the PKCS#1 type 2 padding
        byte[][] made = bc(CMSAlgorithm.AES128_CBC);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pub);
        // modPow with the private exponent undoes RSA but leaves the padding, and toByteArray
        // drops the leading zero octet. decrypt must still find the content key inside this block.
        byte[] block = new BigInteger(1, rsa.doFinal(made[1])).modPow(priv.getPrivateExponent(),
            priv.getModulus()).toByteArray();
        assertArrayEquals(DATA, parse(made[0]).decrypt(block));

        java.security.Signature sig = java.security.Signature.getInstance("SHA256withRSA");
        sig.initSign(priv);
        sig.update(DATA);
        // Raising the signature to the public exponent gives the padded DigestInfo block, again
        // without its leading zero octet. Decoding it with SHA-256 expected yields the digest of
        // DATA, while expecting SHA-1 throws ParseException.
        byte[] plain = new BigInteger(1, sig.sign()).modPow(pub.getPublicExponent(), pub.getModulus())
            .toByteArray();
        ObjectIdentifier sha256 = new ObjectIdentifier(ObjectIdentifier.oid("2.16.840.1.101.3.4.2.1"));
        DigestInfo info = KeyUtils.decodeDigestInfo(plain, true, sha256);
        assertArrayEquals(java.security.MessageDigest.getInstance("SHA-256").digest(DATA), info.getDigest());
        assertThrows(ParseException.class, () -> KeyUtils.decodeDigestInfo(plain, true,
            new ObjectIdentifier(ObjectIdentifier.oid("1.3.14.3.2.26"))));
    }
}
