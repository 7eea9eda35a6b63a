package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PSSParameterSpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The common part of X.509 public key certificates and attribute certificates: SEQUENCE { tbs SEQUENCE,
 * signatureAlgorithm AlgorithmIdentifier, signatureValue BIT STRING } with the issuer, serial number, validity and
 * extensions of the signed part, and the revocation the verifier knows of. Two certificates are equal when their
 * encodings are.
 */
public abstract class BaseCertificate extends Asn1Object
{
    /** The signed part of the certificate. */
    protected final DerSequence tbs;

    private final AlgorithmIdentifier signatureAlgorithm;

    private final byte[] signature;

    /** The issuer, read by the subclass. */
    protected DistinguishedName issuer;

    /** The serial number, read by the subclass. */
    protected BigInteger serialNumber;

    /** The start of the validity, read by the subclass. */
    protected Date notBefore;

    /** The end of the validity, read by the subclass. */
    protected Date notAfter;

    /** The extensions, read by the subclass. */
    protected final List<Extension> extensions = new ArrayList<>();

    private Date revocationDate;

    private Integer revocationReason;

    /**
     * Reads the signed part, the signature algorithm and the signature of a certificate.
     *
     * @throws IOException when the data is no signed certificate
     */
    protected BaseCertificate(byte[] encoded) throws IOException
    {
        try
        {
            DerSequence certificate = (DerSequence) Asn1Reader.read(encoded);
            tbs = (DerSequence) certificate.get(0);
            signatureAlgorithm = new AlgorithmIdentifier((DerSequence) certificate.get(1));
            signature = bitString(certificate.get(2));
            encoding = certificate.getEncoded();
            headerLength = certificate.headerLength;
        }
        catch (ParseException | RuntimeException e)
        {
            throw invalid(e);
        }
    }

    /**
     * @return the error for a certificate that cannot be read
     */
    protected static IOException invalid(Exception e)
    {
        return new IOException("invalid certificate: " + e, e);
    }

    /**
     * @return the bits of a BIT STRING without the count of unused bits
     */
    static byte[] bitString(Asn1Object value)
    {
        byte[] contents = ((Asn1Value) value).getContents();
        return Arrays.copyOfRange(contents, 1, contents.length);
    }

    /**
     * Reads the extensions of a SEQUENCE OF Extension.
     */
    protected void readExtensions(DerSequence sequence) throws IOException, ParseException
    {
        for (int i = 0; i < sequence.size(); i++)
            extensions.add(Extension.parse((DerSequence) sequence.get(i)));
    }

    /**
     * @return the issuer's name
     */
    public DistinguishedName getIssuer()
    {
        return issuer;
    }

    /**
     * @return the serial number
     */
    public BigInteger getSerialNumber()
    {
        return serialNumber;
    }

    /**
     * @return the start of the validity
     */
    public Date getNotBefore()
    {
        return notBefore;
    }

    /**
     * @return the end of the validity
     */
    public Date getNotAfter()
    {
        return notAfter;
    }

    /**
     * @return the end of the effective validity: the revocation date if that is earlier than notAfter
     */
    public Date getEffectiveDate()
    {
        return revocationDate != null && revocationDate.before(notAfter) ? revocationDate : notAfter;
    }

    /**
     * Records that the certificate was revoked.
     *
     * @param date the date of the revocation
     * @param reason the CRLReason code, or null if none is known
     */
    public void setRevocation(Date date, Integer reason)
    {
        revocationDate = date;
        revocationReason = reason;
    }

    /**
     * @return the date of the revocation, or null if the certificate is not known to be revoked
     */
    public Date getRevocationDate()
    {
        return revocationDate;
    }

    /**
     * @return the CRLReason code of the revocation, or null
     */
    public Integer getRevocationReason()
    {
        return revocationReason;
    }

    /**
     * @return the extensions with the identifier, or null if there is none
     */
    public Extension[] getExtensions(ObjectIdentifier oid)
    {
        List<Extension> found = new ArrayList<>();
        for (Extension e : extensions)
            if (e.getOid().equals(oid))
                found.add(e);
        return found.isEmpty() ? null : found.toArray(new Extension[0]);
    }

    /**
     * @return the extensions with the identifier, or null if there is none, as {@link #getExtensions}
     */
    public Extension[] lookupExtensions(ObjectIdentifier oid)
    {
        return getExtensions(oid);
    }

    /**
     * Checks the signature of this certificate with the public key of the given certificate.
     *
     * @param issuer the certificate presumed to be the issuer
     * @return whether the signature is valid for the issuer's key
     * @throws VerificationException when the signature algorithm is not supported
     */
    public boolean isIssuedBy(X509Cert issuer) throws IOException, VerificationException, ParseException
    {
        return verifySignature(signatureAlgorithm, tbs.getEncoded(), signature, issuer);
    }

    /**
     * Checks a signature with the JDK's {@link Signature}, for RSA PKCS#1, RSA-PSS and ECDSA (with BouncyCastle's
     * provider, which has the brainpool curves).
     *
     * @param algorithm the signature algorithm
     * @param data the signed data
     * @param signature the signature value
     * @param signer the certificate of the key that is presumed to have signed
     * @return whether the signature is valid for the signer's key
     * @throws VerificationException when the signature algorithm is not supported
     */
    static boolean verifySignature(AlgorithmIdentifier algorithm, byte[] data, byte[] signature, X509Cert signer)
        throws IOException, VerificationException
    {
        PublicKey key = signer.getPublicKey();
        Signature verifier;
        try
        {
            String name = algorithm.getAlgorithm().toString();
            verifier = "EC".equals(key.getAlgorithm()) ? Signature.getInstance(name, EcdsaVerifier.BC)
                : Signature.getInstance(name);
            if (algorithm.getAlgorithm().matches(ObjectIdentifier.RSASSA_PSS))
            {
                AlgorithmParameters params = AlgorithmParameters.getInstance("RSASSA-PSS");
                params.init(algorithm.getParameters().getEncoded());
                verifier.setParameter(params.getParameterSpec(PSSParameterSpec.class));
            }
        }
        catch (GeneralSecurityException e)
        {
            throw new VerificationException("Unsupported signature algorithm " + algorithm + ": " + e);
        }
        try
        {
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        }
        catch (InvalidKeyException | SignatureException e)
        {
            Logger.debug("Signature not verified with the key of " + signer.getSubject() + ": " + e);
            return false;
        }
    }

    @Override
    public byte[] getEncoded()
    {
        return encoding.clone();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof BaseCertificate && Arrays.equals(encoding, ((BaseCertificate) obj).encoding);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(encoding);
    }

    /**
     * @return the issuer, serial number and validity
     */
    @Override
    public String toString()
    {
        return "issuer '" + issuer + "', SN=0x" + serialNumber.toString(16) + ", valid from " + notBefore + " to "
            + notAfter + (revocationDate == null ? "" : ", revoked at " + revocationDate);
    }
}
