package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * SignerInfo ::= SEQUENCE { version, sid IssuerAndSerialNumber, digestAlgorithm, signedAttrs [0] IMPLICIT
 * OPTIONAL, signatureAlgorithm, signature OCTET STRING, unsignedAttrs [1] IMPLICIT OPTIONAL } of RFC 5652, with
 * the attributes of CAdES it carries. A counter signature's content is the signature value of the SignerInfo it
 * signs.
 */
public class SignerInfo extends Asn1Object
{
    private static final byte[] SIGNATURE_TIME_STAMP = ObjectIdentifier.oid("1.2.840.113549.1.9.16.2.14");

    private static final byte[] COMMITMENT_TYPE = ObjectIdentifier.oid("1.2.840.113549.1.9.16.2.16");

    private static final byte[] SIGNER_LOCATION = ObjectIdentifier.oid("1.2.840.113549.1.9.16.2.17");

    private DerSequence read;

    private final int version;

    private final DistinguishedName issuer;

    private final CertKey certKey;

    private final AlgorithmIdentifier digestAlgorithm;

    private final SignedAttributes signedAttributes;

    private final AlgorithmIdentifier signatureAlgorithm;

    private OctetString signature;

    private final SignedAttributes unsignedAttributes;

    private EmbeddedTimeStamp[] signatureTimeStamps;

    private byte[] ownContent;

    private byte[] digestToSign;

    /**
     * Reads a SignerInfo.
     *
     * @param sequence the SignerInfo
     * @param isCounterSig true for the SignerInfo of a counter signature
     * @throws ParseException when it is not valid or names its signer by key identifier
     */
    public SignerInfo(DerSequence sequence, boolean isCounterSig) throws ParseException
    {
        read = sequence;
        startPosition = sequence.getStartPosition();
        int pos = 0;
        version = ((Asn1Integer) sequence.get(pos++)).getValue().intValue();
        if (!(sequence.get(pos) instanceof DerSequence))
            throw new ParseException("Signer identified by subject key identifier is not supported", (int) startPosition);
        DerSequence sid = (DerSequence) sequence.get(pos++);
        issuer = new DistinguishedName((DerSequence) sid.get(0));
        certKey = new CertKey(issuer, ((Asn1Integer) sid.get(1)).getValue());
        digestAlgorithm = new AlgorithmIdentifier((DerSequence) sequence.get(pos++));
        signedAttributes = sequence.get(pos) instanceof Asn1Tagged ? attributes(sequence.get(pos++)) : null;
        signatureAlgorithm = new AlgorithmIdentifier((DerSequence) sequence.get(pos++));
        signature = (OctetString) sequence.get(pos++);
        unsignedAttributes = pos < sequence.size() ? attributes(sequence.get(pos)) : null;
        List<EmbeddedTimeStamp> tokens = new ArrayList<>();
        for (Asn1Attribute a : all(unsignedAttributes, SIGNATURE_TIME_STAMP))
            try
            {
                tokens.add(new EmbeddedTimeStamp((DerSequence) a.getValues().get(0)));
            }
            catch (IOException e)
            {
                throw new ParseException("Signature time stamp: " + e.getMessage(), (int) a.getStartPosition());
            }
        signatureTimeStamps = tokens.isEmpty() ? null : tokens.toArray(new EmbeddedTimeStamp[0]);
        byte[] sig = getSignatureBytes();
        for (Asn1Attribute a : all(unsignedAttributes, ObjectIdentifier.COUNTER_SIGNATURE))
            for (SignerInfo counter : ((CounterSignatures) a).getSignerInfos())
                counter.ownContent = sig;
    }

    /**
     * Creates a SignerInfo to be signed.
     *
     * @param version the version, 1 for a signer named by issuer and serial number
     * @param sid the signer's issuer and serial number
     * @param digestAlg the digest algorithm
     * @param signedAttrs the signed attributes, or null
     * @param sigAlg the signature algorithm
     * @param sig the signature value
     * @param unsignedAttrs the unsigned attributes, or null
     * @throws ParseException when the signer's key cannot be read
     */
    public SignerInfo(int version, CertKey sid, AlgorithmIdentifier digestAlg, SignedAttributes signedAttrs,
        AlgorithmIdentifier sigAlg, OctetString sig, SignedAttributes unsignedAttrs) throws ParseException
    {
        this.version = version;
        certKey = sid;
        issuer = new DistinguishedName((DerSequence) ((DerSequence) Asn1Reader.read(sid.derEncoding())).get(0));
        digestAlgorithm = digestAlg;
        signedAttributes = signedAttrs;
        signatureAlgorithm = sigAlg;
        signature = sig;
        unsignedAttributes = unsignedAttrs;
    }

    private static SignedAttributes attributes(Asn1Object tagged) throws ParseException
    {
        return new SignedAttributes((DerSequence) ((Asn1Tagged) tagged).getObject(17));
    }

    private static List<Asn1Attribute> all(SignedAttributes attrs, byte[] type)
    {
        return attrs == null ? new ArrayList<>() : attrs.findAll(type);
    }

    private Asn1Attribute signed(byte[] type)
    {
        return signedAttributes == null ? null : signedAttributes.find(type);
    }

    /**
     * @return this SignerInfo followed by its counter signatures and theirs
     */
    public SignerInfo[] getSignerInfoArray()
    {
        List<SignerInfo> result = new ArrayList<>();
        result.add(this);
        for (Asn1Attribute a : all(unsignedAttributes, ObjectIdentifier.COUNTER_SIGNATURE))
            for (SignerInfo counter : ((CounterSignatures) a).getSignerInfos())
                result.addAll(Arrays.asList(counter.getSignerInfoArray()));
        return result.toArray(new SignerInfo[0]);
    }

    /**
     * @return the signer's issuer and serial number
     */
    public CertKey getCertKey()
    {
        return certKey;
    }

    /**
     * @return the attribute certificates of the signer-attributes attribute, or null if there are none
     */
    public AttributeCertificate[] getAttributeCertificates() throws ParseException
    {
        Asn1Attribute a = signed(AttributeCertificatesAttribute.SIGNER_ATTRIBUTES);
        List<Object> certs = a == null ? new ArrayList<>() : AttributeCertificatesAttribute.read(a, 1);
        return certs.isEmpty() ? null : certs.toArray(new AttributeCertificate[0]);
    }

    /**
     * @return a new engine of the digest algorithm
     * @throws SigningException when the digest is not known
     */
    public HashAlgorithm getDigestAlgorithm() throws SigningException
    {
        return digestAlgorithm.createDigest();
    }

    /**
     * @return a new engine of the digest algorithm, as {@link #getDigestAlgorithm()}
     */
    public Certificate getDigest() throws SigningException
    {
        return getDigestAlgorithm();
    }

    /**
     * @return whether this is a counter signature, whose content is the signature value it signs
     */
    public boolean hasOwnContent()
    {
        return ownContent != null;
    }

    /**
     * @return the signature value a counter signature signs
     */
    public byte[] getOwnContent()
    {
        return ownContent;
    }

    /**
     * @return the signed attributes, or null
     */
    public SignedAttributes getSignedAttributes()
    {
        return signedAttributes;
    }

    /**
     * @return the unsigned attributes, or null
     */
    public SignedAttributes getUnsignedAttributeSet()
    {
        return unsignedAttributes;
    }

    /**
     * @return the message-digest attribute's value, or null
     */
    public byte[] getMessageDigest() throws IOException
    {
        Asn1Attribute a = signed(ObjectIdentifier.MESSAGE_DIGEST_ATTR);
        return a == null ? null : ((OctetString) a.getValues().get(0)).getOctets();
    }

    /**
     * @return the signature value
     */
    public OctetString getSignatureValue()
    {
        return signature;
    }

    /**
     * @return the signature value's octets
     */
    public byte[] getSignatureBytes() throws ParseException
    {
        try
        {
            return signature.getOctets();
        }
        catch (IOException e)
        {
            throw new ParseException(e.getMessage(), (int) signature.getStartPosition());
        }
    }

    /**
     * @return the signature algorithm
     */
    public AlgorithmIdentifier getSignatureAlgorithm()
    {
        return signatureAlgorithm;
    }

    /**
     * @return the signing-time attribute's value, or null
     */
    public Date getSigningTime() throws ParseException
    {
        Asn1Attribute a = signed(ObjectIdentifier.SIGNING_TIME_ATTR);
        return a == null ? null : ((Asn1Time) a.getValues().get(0)).getDate();
    }

    /**
     * @return the ESSCertID(v2)s of the signing-certificate(-v2) attribute: {hashes, algorithms}, or null
     */
    private Object[] essCertIds() throws ParseException
    {
        Asn1Attribute a = signed(SigningCertificateAttribute.SIGNING_CERTIFICATE_V2);
        boolean v2 = a != null;
        if (!v2)
            a = signed(SigningCertificateAttribute.SIGNING_CERTIFICATE);
        if (a == null)
            return null;
        DerSequence ids = (DerSequence) ((DerSequence) a.getValues().get(0)).get(0);
        byte[][] hashes = new byte[ids.size()][];
        ObjectIdentifier[] algs = new ObjectIdentifier[ids.size()];
        for (int i = 0; i < hashes.length; i++)
        {
            DerSequence id = (DerSequence) ids.get(i);
            boolean named = v2 && id.get(0) instanceof DerSequence;
            algs[i] = named ? new AlgorithmIdentifier((DerSequence) id.get(0)).getAlgorithm()
                : (v2 ? new Sha256Digest() : new Digester()).getOid();
            try
            {
                hashes[i] = ((OctetString) id.get(named ? 1 : 0)).getOctets();
            }
            catch (IOException e)
            {
                throw new ParseException(e.getMessage(), (int) id.getStartPosition());
            }
        }
        return new Object[] {hashes, algs};
    }

    /**
     * @return the certificate hashes of the signing-certificate(-v2) attribute, or null if it has none
     */
    public byte[][] getSigningCertHashes() throws ParseException
    {
        Object[] ids = essCertIds();
        return ids == null ? null : (byte[][]) ids[0];
    }

    /**
     * @return the hash algorithms of {@link #getSigningCertHashes()}, or null
     */
    public ObjectIdentifier[] getSigningCertAlgs() throws ParseException
    {
        Object[] ids = essCertIds();
        return ids == null ? null : (ObjectIdentifier[]) ids[1];
    }

    /**
     * @return the name of the signer certificate's issuer
     */
    public String getIssuerName()
    {
        return issuer.getName();
    }

    /**
     * @return the signer as the SignerInfo names it: the certificate's issuer and serial number
     */
    public String getSubjectName()
    {
        return certKey.toString();
    }

    /**
     * @return the digest algorithm's name, e.g. "SHA-256"
     */
    public String getHashAlgorithmName()
    {
        return digestAlgorithm.getName();
    }

    /**
     * @return the signature algorithm's name, or its dotted identifier
     */
    public String getSignatureMethod()
    {
        return OidResolver.lookupOid(signatureAlgorithm.getAlgorithm().toString());
    }

    /**
     * @return whether the signature value is set, as it is once the signer has signed
     */
    public boolean hasValidSignature()
    {
        try
        {
            return getSignatureBytes().length > 0;
        }
        catch (ParseException e)
        {
            return false;
        }
    }

    /**
     * @return the time of the first signature time stamp whose message imprint is the hash of the signature value,
     *         or null
     */
    public Date getTimestamp() throws ParseException
    {
        if (signatureTimeStamps != null)
            for (EmbeddedTimeStamp t : signatureTimeStamps)
                if (t.matches(getSignatureBytes()))
                    return t.getTime();
        return null;
    }

    /**
     * @return the tokens of the content time stamps (signed attributes), or null if there are none
     */
    public EmbeddedTimeStamp[] getContentTimeStamps()
    {
        List<EmbeddedTimeStamp> tokens = new ArrayList<>();
        for (Asn1Attribute a : all(signedAttributes, ObjectIdentifier.CONTENT_TIME_STAMP))
            if (a instanceof ContentTimeStamp)
                tokens.add(((ContentTimeStamp) a).getTimeStamp());
        return tokens.isEmpty() ? null : tokens.toArray(new EmbeddedTimeStamp[0]);
    }

    /**
     * @return the tokens of the signature time stamps (unsigned attributes), or null if there are none
     */
    public EmbeddedTimeStamp[] getSignatureTimeStamps()
    {
        return signatureTimeStamps;
    }

    /**
     * @return the archive-time-stamp-v3 attributes, or null if there are none
     */
    public ArchiveTimeStamp[] getArchiveTimeStamps()
    {
        List<ArchiveTimeStamp> result = new ArrayList<>();
        for (Asn1Attribute a : all(unsignedAttributes, SignedAttributes.ARCHIVE_TIME_STAMP_V3))
            if (a instanceof ArchiveTimeStamp)
                result.add((ArchiveTimeStamp) a);
        return result.isEmpty() ? null : result.toArray(new ArchiveTimeStamp[0]);
    }

    /**
     * @return the hash index of the archive time stamp at the index, or null if it has none
     */
    public HashIndexV3 getHashIndex(int n) throws ParseException
    {
        ArchiveTimeStamp[] ats = getArchiveTimeStamps();
        return ats == null || n >= ats.length ? null : ats[n].getHashIndex();
    }

    /**
     * Gathers what the message imprint of an archive time stamp v3 hashes (ETSI EN 319 122-1, 5.5.3): the content
     * type, the hash of the content, the SignerInfo's fields up to its signature, and the ATSHashIndexV3.
     *
     * @param n the index of the archive time stamp
     * @param contentType the content type of the SignedData
     * @param content the signed content
     * @return the data to be hashed
     * @throws ParseException when there is no such archive time stamp or it has no hash index
     */
    public byte[] getArchiveTimeStampData(int n, ObjectIdentifier contentType, byte[] content) throws ParseException
    {
        HashIndexV3 index = getHashIndex(n);
        if (index == null)
            throw new ParseException("No archive time stamp v3 with ATSHashIndexV3 at " + n, 0);
        HashAlgorithm h = getArchiveTimeStamps()[n].getTimeStampToken().getHashAlgorithm().createDigest();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(contentType.derEncoding());
        h.update(content);
        out.writeBytes(h.digest());
        DerSequence fields = read != null ? read : (DerSequence) Asn1Reader.read(derEncoding());
        for (int i = 0; i < fields.size(); i++)
        {
            Asn1Object f = fields.get(i);
            if (f instanceof Asn1Tagged && ((Asn1Tagged) f).getTagNo() == 1)
                break;
            out.writeBytes(DerSequence.encodingOf(f));
        }
        out.writeBytes(index.derEncoding());
        return out.toByteArray();
    }

    /**
     * Keeps the digest the signer has to sign.
     */
    public void setDigestToSign(byte[] digest)
    {
        digestToSign = digest;
    }

    /**
     * @return the digest the signer has to sign: of the signed attributes, or of the content without them
     */
    public byte[] getDigestToSign()
    {
        return digestToSign;
    }

    /**
     * Sets the signature value.
     */
    public void setSignature(OctetString signature)
    {
        this.signature = signature;
        read = null;
    }

    /**
     * @return "CAdES" where a signing-certificate(-v2) attribute binds the signer's certificate, else "CMS"
     */
    String getSignatureFormat()
    {
        return signed(SigningCertificateAttribute.SIGNING_CERTIFICATE_V2) != null
            || signed(SigningCertificateAttribute.SIGNING_CERTIFICATE) != null ? "CAdES" : "CMS";
    }

    /**
     * @return the CAdES baseline level: B-LTA with archive time stamps, B-T with signature time stamps, else B-B;
     *         null for a CMS signature
     */
    String getSignatureProfile()
    {
        if (getSignatureFormat().equals("CMS"))
            return null;
        return getArchiveTimeStamps() != null ? "CAdES-B-LTA" : signatureTimeStamps != null ? "CAdES-B-T" : "CAdES-B-B";
    }

    /**
     * @return the commitment type of the commitment-type-indication attribute, or null
     */
    String getCommitmentType() throws ParseException
    {
        Asn1Attribute a = signed(COMMITMENT_TYPE);
        return a == null ? null : ((DerSequence) a.getValues().get(0)).get(0).format("", false);
    }

    /**
     * @return the claimed roles of the signer-attributes attribute, or null
     */
    String getSignerRole() throws ParseException
    {
        Asn1Attribute a = signed(AttributeCertificatesAttribute.SIGNER_ATTRIBUTES);
        StringBuilder sb = new StringBuilder();
        for (Object claimed : a == null ? new ArrayList<>() : AttributeCertificatesAttribute.read(a, 0))
        {
            DerSequence values = (DerSequence) ((DerSequence) claimed).get(1);
            for (int i = 0; i < values.size(); i++)
                sb.append(sb.length() == 0 ? "" : ", ").append(text(values.get(i)));
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * @return the signer-location attribute as "locality, country, postal address", or null
     */
    String getSignerLocation() throws ParseException
    {
        Asn1Attribute a = signed(SIGNER_LOCATION);
        if (a == null)
            return null;
        String[] parts = new String[3];
        DerSequence location = (DerSequence) a.getValues().get(0);
        for (int i = 0; i < location.size(); i++)
        {
            Asn1Tagged t = (Asn1Tagged) location.get(i);
            Asn1Object v = t.getObject();
            if (v instanceof DerSequence)
            {
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < ((DerSequence) v).size(); j++)
                    sb.append(j == 0 ? "" : ", ").append(text(((DerSequence) v).get(j)));
                parts[2] = sb.toString();
            }
            else if (t.getTagNo() < 2)
                parts[1 - t.getTagNo()] = text(v);
        }
        StringBuilder sb = new StringBuilder();
        for (String p : parts)
            if (p != null)
                sb.append(sb.length() == 0 ? "" : ", ").append(p);
        return sb.toString();
    }

    private static String text(Asn1Object value) throws ParseException
    {
        return value instanceof Asn1String ? ((Asn1String) value).getString() : value.format("", false);
    }

    @Override
    protected byte[] derEncoding()
    {
        if (read != null)
        {
            headerLength = read.headerLength;
            return read.derEncoding();
        }
        DerSequence s = new DerSequence(true);
        s.add(new Asn1Integer(BigInteger.valueOf(version)));
        s.add(certKey);
        s.add(digestAlgorithm);
        if (signedAttributes != null)
            s.add(new Asn1Tagged(signedAttributes, 0, true));
        s.add(signatureAlgorithm);
        s.add(signature);
        if (unsignedAttributes != null)
            s.add(new Asn1Tagged(unsignedAttributes, 1, true));
        encoding = s.derEncoding();
        headerLength = s.headerLength;
        return encoding;
    }

    @Override
    public String format(String indent, boolean indentFirst) throws ParseException
    {
        String in = indent + "    ";
        StringBuilder sb = new StringBuilder(indentFirst ? indent : "").append("{\n");
        sb.append(in).append("version = ").append(version).append('\n');
        sb.append(in).append("signer = ").append(certKey).append('\n');
        sb.append(in).append("digest algorithm = ").append(digestAlgorithm.format(in, false)).append('\n');
        if (signedAttributes != null)
            sb.append(in).append("signed attributes = ").append(signedAttributes.format(in, false)).append('\n');
        sb.append(in).append("signature algorithm = ").append(signatureAlgorithm.format(in, false)).append('\n');
        sb.append(in).append("signature = ").append(Hex.toHex(getSignatureBytes())).append('\n');
        if (unsignedAttributes != null)
            sb.append(in).append("unsigned attributes = ").append(unsignedAttributes.format(in, false)).append('\n');
        return sb.append(indent).append('}').toString();
    }
}
