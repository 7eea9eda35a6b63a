package seltato;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECPublicKeySpec;
import java.util.Date;
import java.util.Vector;

/**
 * Verifies ECDSA signatures over a hash with BouncyCastle's provider, and rates EC field sizes by
 * {@link AlgorithmPolicy}.
 */
public class EcdsaVerifier implements SignatureVerifier
{
    /** BouncyCastle's provider, for ECDSA on every curve (the JDK lacks the brainpool curves). */
    static final Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();

    private final EcCurve curve;

    /**
     * @param curve the curve of the signer's key
     */
    public EcdsaVerifier(EcCurve curve)
    {
        this.curve = curve;
    }

    /**
     * @param signature the DER signature SEQUENCE { r INTEGER, s INTEGER }
     * @param hash the hash that was signed
     * @param key the signer's key
     * @return whether the signature is valid
     * @throws GeneralSecurityException when the key cannot be used
     */
    public boolean verify(DerSequence signature, byte[] hash, EcParameters key) throws GeneralSecurityException
    {
        if (hash == null)
            return false;
        PublicKey pub = KeyFactory.getInstance("EC")
            .generatePublic(new ECPublicKeySpec(key.getPublicPoint(), curve.spec));
        Signature v = Signature.getInstance("NONEwithECDSA", BC);
        v.initVerify(pub);
        v.update(hash);
        try
        {
            return v.verify(signature.getEncoded());
        }
        catch (java.security.SignatureException e)
        {
            return false;
        }
    }

    /**
     * @param r the signature's r
     * @param s the signature's s
     * @param hash the hash that was signed
     * @param key the signer's key
     * @return whether the signature is valid
     * @throws GeneralSecurityException when the key cannot be used
     */
    public boolean verify(BigInteger r, BigInteger s, byte[] hash, EcParameters key) throws GeneralSecurityException
    {
        DerSequence sig = new DerSequence(true);
        sig.add(new Asn1Integer(r));
        sig.add(new Asn1Integer(s));
        return verify(sig, hash, key);
    }

    @Override
    public void verify(Date exeDate, Date exeTime, boolean abstractSig, int keyLen, int keyLenFull, boolean strict,
        Vector<CheckEvent> issues) throws VerificationException
    {
        AlgorithmPolicy.check("ECDSA-" + keyLenFull, computeExpirationDates(keyLen, keyLenFull), exeDate, exeTime,
            abstractSig, strict, issues);
    }

    @Override
    public Date computeExpirationDates(int keyLen, int keyLenFull)
    {
        return AlgorithmPolicy.ecExpiry(keyLenFull);
    }
}
