package seltato;

import java.io.IOException;
import java.io.InvalidClassException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.regex.Pattern;

/**
 * An X.509 public key certificate (RFC 5280).
 */
public class X509Cert extends ChainCertificate
{
    private static final byte[] EC_KEY = ObjectIdentifier.oid("1.2.840.10045.2.1");

    private static final byte[] BASIC_CONSTRAINTS = ObjectIdentifier.oid("2.5.29.19");

    private static final byte[] NAME_CONSTRAINTS = ObjectIdentifier.oid("2.5.29.30");

    private static final byte[] QC_STATEMENTS = ObjectIdentifier.oid("1.3.6.1.5.5.7.1.3");

    private static final byte[] QC_COMPLIANCE = ObjectIdentifier.oid("0.4.0.1862.1.1");

    private static final String PSEUDONYM = "2.5.4.65";

    private static final Pattern TEST = Pattern.compile("\\bTEST\\b");

    private DistinguishedName subject;

    private DerSequence publicKeyInfo;

    private AlgorithmIdentifier keyAlgorithm;

    private byte[] publicKeyBytes;

    /**
     * Reads a certificate.
     *
     * @param encoded the DER encoding
     * @throws IOException when the data is no X.509 certificate
     */
    public X509Cert(byte[] encoded) throws IOException
    {
        super(encoded);
        try
        {
            int pos = tbs.get(0) instanceof Asn1Tagged ? 1 : 0;
            serialNumber = ((Asn1Integer) tbs.get(pos)).getValue();
            issuer = new DistinguishedName((DerSequence) tbs.get(pos + 2));
            DerSequence validity = (DerSequence) tbs.get(pos + 3);
            notBefore = ((Asn1Time) validity.get(0)).getDate();
            notAfter = ((Asn1Time) validity.get(1)).getDate();
            subject = new DistinguishedName((DerSequence) tbs.get(pos + 4));
            publicKeyInfo = (DerSequence) tbs.get(pos + 5);
            keyAlgorithm = new AlgorithmIdentifier((DerSequence) publicKeyInfo.get(0));
            publicKeyBytes = bitString(publicKeyInfo.get(1));
            for (int i = pos + 6; i < tbs.size(); i++)
                if (((Asn1Tagged) tbs.get(i)).getTagNo() == 3)
                    readExtensions((DerSequence) ((Asn1Tagged) tbs.get(i)).getObject());
        }
        catch (ParseException | RuntimeException e)
        {
            throw invalid(e);
        }
    }

    /**
     * @return the subject's name
     */
    public DistinguishedName getSubject()
    {
        return subject;
    }

    /**
     * @return the subject's name, as {@link #getSubject()}
     */
    public DistinguishedName getSubjectName()
    {
        return subject;
    }

    /**
     * @return the issuer's name as text
     */
    public String getIssuerName()
    {
        return issuer.getName();
    }

    /**
     * @return the issuer's name as text, as {@link #getIssuerName()}
     */
    public String getIssuerText()
    {
        return issuer.getName();
    }

    /**
     * @return the serial number in hexadecimal digits
     */
    public String getSerialNumberText()
    {
        return serialNumber.toString(16).toUpperCase();
    }

    /**
     * @return the subject key identifier, or else the SHA-1 hash of the public key (RFC 5280, 4.2.1.2)
     */
    @Override
    public byte[] getKeyId()
    {
        Extension[] ski = getExtensions(new ObjectIdentifier(ObjectIdentifier.SUBJECT_KEY_IDENTIFIER));
        if (ski != null)
            return ((SubjectKeyId) ski[0]).getKeyId();
        Digester sha1 = new Digester();
        sha1.update(publicKeyBytes);
        return sha1.digest();
    }

    /**
     * @return the public key
     * @throws VerificationException when the JDK cannot use the key
     */
    public PublicKey getPublicKey() throws VerificationException
    {
        ObjectIdentifier alg = keyAlgorithm.getAlgorithm();
        String type = alg.matches(EC_KEY) ? "EC" : alg.matches(ObjectIdentifier.RSASSA_PSS) ? "RSASSA-PSS" : "RSA";
        try
        {
            return KeyFactory.getInstance(type).generatePublic(new X509EncodedKeySpec(publicKeyInfo.getEncoded()));
        }
        catch (GeneralSecurityException e)
        {
            throw new VerificationException("Unusable public key of " + subject + ": " + e);
        }
    }

    /**
     * @return the subjectPublicKey bits: an RSAPublicKey's encoding, or an EC point
     */
    public byte[] getPublicKeyBytes()
    {
        return publicKeyBytes.clone();
    }

    /**
     * @return the parameters of the key algorithm, or null if it has none
     */
    public Object getKeyParameters()
    {
        Asn1Object params = keyAlgorithm.getParameters();
        return params instanceof Asn1Null ? null : params;
    }

    private Asn1Integer rsaKeyPart(int index) throws ParseException
    {
        try
        {
            return (Asn1Integer) ((DerSequence) Asn1Reader.read(publicKeyBytes)).get(index);
        }
        catch (RuntimeException e)
        {
            throw new ParseException("No RSA key in the certificate of " + subject, 0);
        }
    }

    private static byte[] unsigned(BigInteger value)
    {
        byte[] b = value.toByteArray();
        return b[0] == 0 && b.length > 1 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }

    /**
     * @return the modulus of an RSA key, unsigned
     * @throws ParseException when the key is no RSA key
     */
    public byte[] getModulus() throws ParseException
    {
        return unsigned(rsaKeyPart(0).getValue());
    }

    /**
     * @return the public exponent of an RSA key, unsigned
     * @throws ParseException when the key is no RSA key
     */
    public byte[] getExponent() throws ParseException
    {
        return unsigned(rsaKeyPart(1).getValue());
    }

    /**
     * @return the public exponent of an RSA key, as {@link #getExponent()}
     */
    public byte[] getPublicExponent() throws ParseException
    {
        return getExponent();
    }

    /**
     * @return the domain parameters and public point of an EC key
     * @throws ParseException when the key is no EC key
     */
    public EcParameters getEcParameters() throws ParseException
    {
        if (!keyAlgorithm.getAlgorithm().matches(EC_KEY))
            throw new ParseException("No EC key in the certificate of " + subject, 0);
        try
        {
            ECPublicKey key = (ECPublicKey) getPublicKey();
            return new EcParameters(key.getParams(), key.getW());
        }
        catch (VerificationException e)
        {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    /**
     * @return the length of the key in bytes: of the modulus of an RSA key, of the field of an EC key
     * @throws ParseException when the key cannot be read
     */
    public int getKeyLengthBytes() throws ParseException
    {
        if (keyAlgorithm.getAlgorithm().matches(EC_KEY))
            return (getEcParameters().getFieldSize() + 7) / 8;
        return (rsaKeyPart(0).getValue().bitLength() + 7) / 8;
    }

    private Extension extension(byte[] oid)
    {
        Extension[] found = getExtensions(new ObjectIdentifier(oid));
        return found == null ? null : found[0];
    }

    /**
     * Reads the basic constraints and key usage.
     *
     * @return the largest number of CA certificates that may follow this one in a chain, 10 for a CA without
     *     pathLenConstraint; -1 if this is no CA certificate (no cA flag, or a key usage without keyCertSign)
     * @throws InvalidClassException when the basic constraints cannot be read
     */
    public int getPathLengthConstraint() throws InvalidClassException
    {
        Extension bc = extension(BASIC_CONSTRAINTS);
        Extension ku = extension(ObjectIdentifier.KEY_USAGE);
        if (bc == null || (ku != null && !((KeyUsageExtension) ku).hasBit(5)))
            return -1;
        try
        {
            DerSequence seq = (DerSequence) bc.readValue();
            if (seq.size() == 0 || !(seq.get(0) instanceof Asn1Value) || ((Asn1Value) seq.get(0)).getContents()[0] == 0)
                return -1;
            return seq.size() > 1 ? ((Asn1Integer) seq.get(1)).getValue().intValue() : 10;
        }
        catch (ParseException | RuntimeException e)
        {
            throw new InvalidClassException("Unreadable basic constraints in the certificate of " + subject + ": " + e);
        }
    }

    /**
     * @return the name constraints extension, or null if the certificate has none
     */
    public Object getNameConstraints()
    {
        return extension(NAME_CONSTRAINTS);
    }

    /**
     * @return whether the certificate states that it is qualified (the QcCompliance statement of ETSI EN 319 412-5)
     * @throws ParseException when the QC statements cannot be read
     */
    public boolean isQualified() throws ParseException
    {
        Extension qc = extension(QC_STATEMENTS);
        if (qc == null)
            return false;
        try
        {
            DerSequence statements = (DerSequence) qc.readValue();
            for (int i = 0; i < statements.size(); i++)
                if (((ObjectIdentifier) ((DerSequence) statements.get(i)).get(0)).matches(QC_COMPLIANCE))
                    return true;
            return false;
        }
        catch (RuntimeException e)
        {
            throw qc.invalid(e);
        }
    }

    /**
     * @return whether the subject is a pseudonym
     */
    public boolean isPseudonym()
    {
        return subject.getValue(PSEUDONYM) != null;
    }

    /**
     * @return whether the issuer's name marks the certificate as a test certificate (the word TEST)
     */
    public boolean isTestCertificate()
    {
        return TEST.matcher(issuer.getName()).find();
    }

    /**
     * @return the subject, issuer, serial number and validity
     */
    @Override
    public String toString()
    {
        return "subject '" + subject + "', " + super.toString();
    }
}
