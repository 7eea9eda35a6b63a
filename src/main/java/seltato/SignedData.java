package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * A class for handling SignedData data structures specified in RFC 5652,
 * Cryptographic Message Syntax (CMS) and its predecessor, RFC 2630, PKCS #7,
 *  to create, modify and verify them.
 *  
 * <P><TT>
 * <BR>SignedAttributes ::= SET SIZE (1..MAX) OF Attribute
 * <BR>
 * <BR>UnsignedAttributes ::= SET SIZE (1..MAX) OF Attribute
 * <BR>
 * <BR>SignatureValue ::= OCTET STRING
 * <BR>
 * <BR>SignerInfo ::= SEQUENCE {
 * <BR>&nbsp;&nbsp;version CMSVersion,
 * <BR>&nbsp;&nbsp;sid SignerIdentifier,
 * <BR>&nbsp;&nbsp;digestAlgorithm DigestAlgorithmIdentifier,
 * <BR>&nbsp;&nbsp;signedAttrs [0] IMPLICIT SignedAttributes OPTIONAL,
 * <BR>&nbsp;&nbsp;signatureAlgorithm SignatureAlgorithmIdentifier,
 * <BR>&nbsp;&nbsp;signature SignatureValue,
 * <BR>&nbsp;&nbsp;unsignedAttrs [1] IMPLICIT UnsignedAttributes OPTIONAL }
 * <BR>
 * <BR>SignerInfos ::= SET OF SignerInfo
 * <BR>
 * <BR>ContentInfo ::= SEQUENCE {
 * <BR>&nbsp;&nbsp;contentType ContentType,
 * <BR>&nbsp;&nbsp;content [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
 * <BR>
 * <BR>SignedData ::= SEQUENCE {
 * <BR>&nbsp;&nbsp;version CMSVersion,
 * <BR>&nbsp;&nbsp;digestAlgorithms DigestAlgorithmIdentifiers,
 * <BR>&nbsp;&nbsp;contentInfo ContentInfo,
 * <BR>&nbsp;&nbsp;certificates [0] IMPLICIT CertificateSet OPTIONAL,
 * <BR>&nbsp;&nbsp;crls [1] IMPLICIT RevocationInfoChoices OPTIONAL,
 * <BR>&nbsp;&nbsp;signerInfos SignerInfos }
 * </TT>
 */
public class SignedData extends Asn1Object implements Encodable {

  //SignedData ::= SEQUENCE {
  private DerSequence signedDataSeq;
  //  version CMSVersion,
  private int version = 1;
  //   digestAlgorithms DigestAlgorithmIdentifiers,
  private DigestAlgorithmSet digestAlgorithms;
  //   contentInfo ContentInfo,
  private ContentInfo contentInfo;
  //   certificates [0] IMPLICIT CertificateSet OPTIONAL,
  private CertificateSet certificates;
  //   crls [1] IMPLICIT RevocationInfoChoices OPTIONAL,
  private DerSequence crls;
  //   signerInfos SignerInfos }
  private DerSequence signerInfosSeq;

  private SignerInfo[] signerInfos;

  private boolean isBer;

  //Quickreply to revocation check (from SignedData)
  private DssStore responseCache = new DssStore();
  private Hashtable<CertKey, BaseCertificate> certsByKey = new Hashtable<>();

  /**
   * Constructs a SignedData with the parameters signer.<P>
   * <p>
   * <B>Note:</B>This constructor does not add any data to the SignedData that
   * is needed for a valid SignedData.
   * </p>
   * Before this SignedData can be encoded with getEncoded(), it must be
   * completed by addCertificate() and addSignerInfo().
   * 
   * @param digests an array with DigestAlgorithmIdentifiers valid for this
   *          object
   * @param contentInfo a new ContentInfo object for this SignedData
   */
  protected SignedData(DigestAlgorithmSet digests, ContentInfo contentInfo) {
    signedDataSeq = new DerSequence(true);

    digestAlgorithms = digests;
    this.contentInfo = contentInfo;
    isBer = contentInfo.isBer();
    signerInfosSeq = new DerSequence(false);

    signedDataSeq.add(new Asn1Integer(BigInteger.valueOf(version)));
    signedDataSeq.add(digestAlgorithms);
    signedDataSeq.add(this.contentInfo);
    signedDataSeq.add(signerInfosSeq);
  }

  /**
   * Constructs a SignedData object from a DerSequence containing a SignedData
   * defined in RFC 5652.
   * 
   * @param signedDataSeq a SignedData in a DerSequence
   * @param isBer true, if the signedDataSeq was BER-encoded.
   * @throws ParseException if parsing the signedDataSeq failed
   */
  protected SignedData(DerSequence signedDataSeq, boolean isBer) throws ParseException {
    init(signedDataSeq, isBer);
  }

  private final void init(DerSequence signedDataSeq, boolean isBer) throws ParseException {
    this.signedDataSeq = signedDataSeq;
    this.isBer = isBer;
    parse();
  }

  /**
   * Parses the SignedData sequence passed by the constructor.
   * 
   * @throws ParseException if parsing the sequence failed
   */
  protected void parse() throws ParseException {
    ArrayList ocspResponses = new ArrayList();
    int index = 0;

    Asn1Integer versionObj = (Asn1Integer) signedDataSeq.get(index++);
    version = versionObj.getValue().intValue();

    digestAlgorithms = new DigestAlgorithmSet((DerSequence) signedDataSeq.get(index++));

    contentInfo = new ContentInfo((DerSequence) signedDataSeq.get(index++), isBer);

    for (int i = index; i < size(); i++) {
      Asn1Object asn1Obj = signedDataSeq.get(i);
      if (asn1Obj instanceof Asn1Tagged) {
        Asn1Tagged asn1ObjTagged = (Asn1Tagged) asn1Obj;
        Asn1Object asn1ObjTaggedObj = asn1ObjTagged.getObject(16);
        switch (asn1ObjTagged.getTagNo()) {
        case 0:
          if (asn1ObjTaggedObj instanceof CertificateSet) {
            certificates = (CertificateSet) asn1ObjTaggedObj;
          }
          else {
            certificates = new CertificateSet((DerSequence) asn1ObjTaggedObj);
            asn1ObjTagged.setObject(certificates);
          }
          break;
        case 1:
          crls = (DerSequence) asn1ObjTaggedObj;
          //check revocation infos
          for (int j = 0; j < crls.size(); j++) {
            Asn1Object rev = crls.get(j);
            if (rev instanceof Asn1Tagged) {
              Asn1Tagged revT = (Asn1Tagged) rev;
              if (revT.getTagNo() != 1) {
                throw new ParseException("revocationInfoChoice has tag " + revT.getTagNo(), 0);
              }
              DerSequence revTS = (DerSequence) revT.getObject(16);
              ObjectIdentifier oid = (ObjectIdentifier) revTS.get(0);
              if (oid.matches(ObjectIdentifier.BASIC_OCSP_RESPONSE)) {
                Logger.warn("OCSP response in SignedData has format BasicOCSPResponse. It should have type OCSPResponse.");
                ParsedOcspResponse ocsp = new ParsedOcspResponse((DerSequence) revTS.get(1), true);
                ocspResponses.add(ocsp);
              }
              else if (oid.matches(ObjectIdentifier.OCSP_RESPONSE)) {
                ParsedOcspResponse ocsp = new ParsedOcspResponse((DerSequence) revTS.get(1), false);
                ocspResponses.add(ocsp);
              }
            }
            else {
              new CertRevocationList((DerSequence) rev);
              Logger.info("Ignoring CRL in SignedData.");
            }
          }
          break;
        default:
          throw new ParseException("DER decoder cannot parse SignedDataObject", 0);
        }
      }
      else {
        signerInfosSeq = (DerSequence) asn1Obj;
        loadSignerInfos();
      }
    }
    buildCertsByKey();
    Iterator resp = ocspResponses.iterator();
    while (resp.hasNext()) {
      ParsedOcspResponse ocsp = (ParsedOcspResponse) resp.next();
      verifyOcspResponse(ocsp);
    }
  }

  private final void verifyOcspResponse(ParsedOcspResponse ocsp) throws ParseException {
    CertStatus[] statusList = ocsp.getCertStatus();
    if (null == statusList) {
      Logger.info("Ignoring OCSP response in SignedData since there is no cert status in it: " + ocsp.toString());
      return;
    }
    else if (statusList.length != 1) {
      Logger.info("Ignoring OCSP response in SignedData since there are "
          + statusList.length
          + " cert status in it: "
          + ocsp.toString());
      return;
    }
    else if (null == certificates) {
      Logger.info("Ignoring OCSP response in SignedData since there are no certificates to assign them to.");
      return;
    }
    CertStatus certState = statusList[0];
    for (int i = 0; i < certificates.size(); i++) {
      BaseCertificate bcert = certificates.get(i);
      CertId certIdOcsp = certState.getCertId();
      if (certIdOcsp.getSerialNumber().equals(bcert.getSerialNumber())) {
        Certificate digest = DigestFactory.create(certIdOcsp.getHashAlgorithm().getAlgorithmOid());
        try {
          digest.update(bcert.getIssuer().getEncoded());
        }
        catch (Exception ex) {
          Logger.info("Ignoring OCSP response in SignedData due to issuer name error: " + ex.getMessage());
        }
        byte[] issuerNameHash = digest.digest();
        if (ByteUtil.areEqual(issuerNameHash, certIdOcsp.getIssuerNameHash())) {
          try {
            new ParsedOcspResponse(ocsp.getEncoded());
          }
          catch (IOException ex) {
            Logger.error(ex);
            Logger.debug("schlecht: " + ex.getMessage());
          }
          responseCache.put(bcert.getEncoded(), ocsp.getEncoded());
          return;
        }
      }
    }
  }

  private final void loadSignerInfos() throws ParseException {
    LinkedList signerInfoList = new LinkedList();
    for (int i = 0; i < signerInfosSeq.size(); i++) {
      Asn1Object signerInfoObj = signerInfosSeq.get(i);
      SignerInfo signerInfo = (signerInfoObj instanceof SignerInfo ? (SignerInfo) signerInfoObj
          : new SignerInfo((DerSequence) signerInfosSeq.get(i), false));
      signerInfoList.addAll(Arrays.asList(signerInfo.getSignerInfoArray()));
    }
    signerInfos = (SignerInfo[]) signerInfoList.toArray(new SignerInfo[signerInfoList.size()]);
  }

  private final void buildCertsByKey() throws ParseException {
    certsByKey = new Hashtable<>();
    if (certificates == null) {
      return;
    }
    for (int i = 0; i < signerInfos.length; i++) {
      SignerInfo signerInfo = signerInfos[i];
      CertKey certKey = signerInfo.getCertKey();
      for (int j = 0; j < certificates.size(); j++) {
        BaseCertificate bcert = certificates.get(j);
        if (bcert instanceof X509Cert) {
          X509Cert cert = (X509Cert) bcert;
          CertKey candidateKey = new CertKey(cert.getIssuer(), cert.getSerialNumber());
          if (certKey.matches(candidateKey, true)) {
            certsByKey.put(certKey, cert);
          }
        }
      }
    }
  }

  /**
   * returns the digestAlgorithms in the signedData
   * 
   * @return the digestAlgorithms in the signedData
   */
  protected DigestAlgorithmSet getDigestAlgorithms() {
    return digestAlgorithms;
  }

  /**
   * retuns the contentInfo in the signedData
   * 
   * @return the contentInfo of the signedData
   */
  public ContentInfo getContentInfo() {
    return contentInfo;
  }

  /**
   * returns all certificates in the signedData
   * 
   * @return all certificates in the signedData
   */
  public CertificateSet getCertificates() {
    return certificates;
  }

  /**
   * returns all CRLs in the signedData
   * 
   * @return an Array with all CRLs in the signedData, or null if there are none
   */
  public Asn1Object[] getCrls() {
    if (null == crls) {
      return null;
    }
    Asn1Object[] asn1Crls = new Asn1Object[crls.size()];
    for (int i = 0; i < crls.size(); i++) {
      asn1Crls[i] = crls.get(i);
    }
    return asn1Crls;
  }

  protected void addCertificate(BaseCertificate cert) throws ParseException {
    if (null == certificates) {
      certificates = new CertificateSet();
      signedDataSeq.add(new Asn1Tagged(certificates, 0, true), 3);
    }
    certificates.add(cert);
  }

  public byte[] lookupCached(byte[] certBytes) {
    return responseCache.get(certBytes);
  }

  protected void putCertificate(X509Cert cert) throws ParseException {
    CertKey certKey = new CertKey(cert.getIssuer(), cert.getSerialNumber());
    certsByKey.put(certKey, cert);
  }

  public SignerInfo getSignerInfo(int index) {
    return signerInfos[index];
  }

  protected void addSignerInfo(SignerInfo signerInfo) throws ParseException {
    signerInfosSeq.add(signerInfo);
    loadSignerInfos();
    buildCertsByKey();
  }

  /**
   * returns the number of SignerInfos in the SignedData
   * 
   * @return the number of SignerInfos in the SignedData
   */
  public int getSignerInfoCount() {
    return signerInfos.length;
  }

  protected X509Cert findCertificate(CertKey certKey) {
    return (X509Cert) certsByKey.get(certKey);
  }

  public X509Cert getSignerCertificate(int signerNo) throws ParseException {
    SignerInfo signerInfo = signerInfos[signerNo];
    CertKey certKey = signerInfo.getCertKey();
    return (X509Cert) certsByKey.get(certKey);
  }

  /**
   * returns the AttributeCertificates of the nth signerInfo
   * 
   * @param signerNo the index of the signerInfo.
   * @return an Array of the attributes certificates of the nth signerInfo of
   *         the signedData
   * @throws ParseException if reading or parsing fails
   */
  protected AttributeCertificate[] getAttributeCertificates(int signerNo) throws ParseException {
    SignerInfo signerInfo = signerInfos[signerNo];
    return signerInfo.getAttributeCertificates();
  }

  /**
   * verifies contentInfo with the nth signerInfo
   * 
   * @param signerNo the index of the signerInfo to be verified.
   * @param contentBytes the content bytes of the signed content, or null, if the
   *          signature is hashed.
   * @param digest a message digest for the digested data
   * @param digestAltData alternative content data from the Content field
   * @param exeDate the time to be verified for
   * @return true if the contentInfo is verified correct
   * @throws IOException if reading fails
   * @throws ParseException if the structure fails
   * @throws VerificationException if verification fails
   */
  protected boolean verifyContent(int signerNo, byte[] contentBytes, DataDigest digest,
      byte[] digestAltData, Date now, Date exeDate, boolean strictCertChain, Vector issues) throws IOException,
      ParseException, VerificationException {
    SignerInfo signerInfo = signerInfos[signerNo];
    Certificate messDigAlg = signerInfo.getDigestAlgorithm();
    byte[] digested = null;
    if (contentBytes == null && null == digest) {
      digested = digestAltData;
    }
    else {
      digested = digestContent(messDigAlg, contentBytes, digest);
    }
    return verifySignature(signerNo, digested, now, exeDate, strictCertChain, false, false, issues);
  }

  /**
   * verifies signedData with the nth signerInfo
   * 
   * @param signerNo the index of the signerInfo to be verified.
   * @return true if the signedData is verified correct
   * @throws IOException if reading fails
   * @throws ParseException if the structure fails
   * @throws VerificationException if verification fails
   */
  public boolean verify(int signerNo, Date now, Date exeDate, boolean strictCertChain, boolean abstractSig,
      boolean noContentInfoImplicit, Vector issues) throws IOException, ParseException, VerificationException {
    return verifySignature(signerNo, null, now, exeDate, strictCertChain, abstractSig, noContentInfoImplicit,
        issues);
  }

  /**
   * verifies the contentInfo with the nth signerInfo
   * 
   * @param signerNo the index of the signerInfo to be verified.
   * @param content the content of the signedData if attribute MessageDigest is
   *          included, or null if content is included in signedData.
   * @return true if the signerInfo is signed correct
   * @throws IOException if reading fails
   * @throws ParseException if the structure fails
   * @throws VerificationException if verification fails
   */
  protected boolean verifySignature(int signerNo, byte[] content, Date now, Date exeDate, boolean strictCertChain,
      boolean abstractSig, boolean noContentInfoImplicit, Vector<CheckEvent> issues) throws IOException, ParseException,
      VerificationException {

    byte[] toverbuf;
    boolean verifies = false;
    SignerInfo signerInfo = signerInfos[signerNo];

    X509Cert cert = findCertificate(signerInfo.getCertKey());
    if (null == cert) {
      throw new ParseException("Signer's cert missing, verify impossible", 0);
    }
    checkSigningCertHash(signerInfo, cert);
    byte[] sigContent = signerInfo.hasOwnContent() ? signerInfo.getOwnContent() : getContentInfo().getContentBytes();
    byte[] digested = null;
    if (null == sigContent) {
      digested = content;
    }
    else {
      digested = digestContent(signerInfo.getDigestAlgorithm(), sigContent, null);
      if (null != content) {
        throw new ParseException("Cannot supply external content for verification if the Content field is not empty.", 0);
      }
    }
    byte[] signedAttrDigBuf = null;
    byte[] altsignedAttrDigBuf = null;
    SignedAttributes signedAttributes = signerInfo.getSignedAttributes();
    if (null == signedAttributes) {
      toverbuf = digested;
      if (null == toverbuf) {
        throw new ParseException("Neither authenticated attributes nor content is present. Verify impossible.", 0);
      }
    }
    else {
      if (null == digested && !noContentInfoImplicit) {
        throw new ParseException("No content is present. Signature verification impossible.", 0);
      }
      if (digested != null) {
        byte[] conMessDig = signerInfo.getMessageDigest();
        if (!ByteUtil.areEqual(conMessDig, digested)) {
          if (null != issues) {
            issues.addElement(new CheckEvent(6018));
          }
          return false;
        }
      }
      byte[] signedAttrDig = signedAttributes.getDigestValue();
      signedAttrDig = digestContent(signerInfo.getDigestAlgorithm(), signedAttrDig, null);

      altsignedAttrDigBuf = signedAttributes.getAltDigestValue();
      altsignedAttrDigBuf = digestContent(signerInfo.getDigestAlgorithm(), altsignedAttrDigBuf, null);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      signedAttributes.writeTo(baos, false);
      byte[] toDig = baos.toByteArray();
      signedAttrDigBuf = digestContent(signerInfo.getDigestAlgorithm(), toDig, null);

      toverbuf = signedAttrDig;
    }
    byte[] signatureValue = signerInfo.getSignatureValue().getOctets();
    AlgorithmIdentifier sigAlgId = signerInfo.getSignatureAlgorithm();
    ObjectIdentifier sigAlg = sigAlgId.getAlgorithmOid();
    if (null != issues) {
      issues.addElement(new CheckEvent(51, sigAlg.toString()));
    }
    ExtraParams digestInfo = null;
    boolean havePss = sigAlg.matches(ObjectIdentifier.RSASSA_PSS);
    if (havePss) {
      digestInfo = new PssParams();
    }
    boolean havePkcs =
        sigAlg.matches(ObjectIdentifier.MD2_WITH_RSA) || sigAlg.matches(ObjectIdentifier.MD5_WITH_RSA)
            || sigAlg.matches(ObjectIdentifier.SHA1_WITH_RSA) || sigAlg.matches(ObjectIdentifier.SHA224_WITH_RSA)
            || sigAlg.matches(ObjectIdentifier.SHA256_WITH_RSA) || sigAlg.matches(ObjectIdentifier.SHA384_WITH_RSA)
            || sigAlg.matches(ObjectIdentifier.SHA512_WITH_RSA) || sigAlg.matches(ObjectIdentifier.SHA3_224_WITH_RSA)
            || sigAlg.matches(ObjectIdentifier.SHA3_256_WITH_RSA) || sigAlg.matches(ObjectIdentifier.SHA512_224_WITH_RSA)
            || sigAlg.matches(ObjectIdentifier.SHA512_256_WITH_RSA) || sigAlg.matches(ObjectIdentifier.SHA1_WITH_RSA_OIW)
            || sigAlg.matches(ObjectIdentifier.RSA_ENCRYPTION) || sigAlg.matches(ObjectIdentifier.SHA3_384_WITH_RSA)
            || sigAlg.matches(ObjectIdentifier.SHA3_512_WITH_RSA);
    if (havePkcs) {
      digestInfo = new PkcsParams();
    }
    if (null != digestInfo && null != issues) {
      issues.add(new CheckEvent(54, digestInfo.getAlgorithmName()));
    }

    boolean sigECN = sigAlg.matches(ObjectIdentifier.ECDSA_SHA1)
        || sigAlg.matches(ObjectIdentifier.ECDSA_SHA224) || sigAlg.matches(ObjectIdentifier.ECDSA_SHA256)
        || sigAlg.matches(ObjectIdentifier.ECDSA_SHA384) || sigAlg.matches(ObjectIdentifier.ECDSA_SHA512)
        || sigAlg.matches(ObjectIdentifier.ECDSA_SHA3_224) || sigAlg.matches(ObjectIdentifier.ECDSA_SHA3_256)
        || sigAlg.matches(ObjectIdentifier.ECDSA_SHA3_384) || sigAlg.matches(ObjectIdentifier.ECDSA_SHA3_512);
    boolean sigECP = sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_SHA1)
        || sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_SHA224) || sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_SHA256)
        || sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_SHA384) || sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_SHA512)
        || sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_SHA3_224) || sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_SHA3_256)
        || sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_SHA3_384) || sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_SHA3_512)
        || sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_RIPEMD160);
    int keyLen = -1;
    int keyLenFull = -1;
    SignatureVerifier sigVerifier = null;
    if (sigECN) {
      DerSequence sEcX962 = (DerSequence) Asn1Reader.read(signatureValue);
      EcParameters ecParam = cert.getEcParameters();
      keyLenFull = ecParam.getFieldSize();
      keyLen = ecParam.getCurve().getField().bitLength();
      try {
        sigVerifier = new EcdsaVerifier(ecParam.getCurve());
        if (null != altsignedAttrDigBuf) {
          verifies = ((EcdsaVerifier) sigVerifier).verify(sEcX962, altsignedAttrDigBuf, ecParam);
        }
        if (false == verifies) {
          verifies = ((EcdsaVerifier) sigVerifier).verify(sEcX962, toverbuf, ecParam);
          if ((false == verifies) && (signedAttrDigBuf != null)) {
            verifies = ((EcdsaVerifier) sigVerifier).verify(sEcX962, signedAttrDigBuf, ecParam);
          }
        }
      }
      catch (Exception ex) {
        throw new ParseException("ECDSA X9.62 verify: " + ex.toString(), 0);
      }
    }
    else if (sigECP) {
      EcParameters ecParam = cert.getEcParameters();
      keyLenFull = ecParam.getFieldSize();
      keyLen = ecParam.getCurve().getField().bitLength();
      // r and s each take half of the plain signature
      int sigLen = (keyLenFull + 7) / 8;
      if (2 * sigLen != signatureValue.length) {
        throw new ParseException("Plain ECDSA signature has wrong length " + Hex.toHex(signatureValue), 0);
      }

      byte[] rBuf = new byte[sigLen];
      System.arraycopy(signatureValue, 0, rBuf, 0, sigLen);
      BigInteger r = new BigInteger(1, rBuf);
      byte[] sBuf = new byte[sigLen];
      System.arraycopy(signatureValue, sigLen, sBuf, 0, sigLen);
      BigInteger s = new BigInteger(1, sBuf);

      try {
        sigVerifier = new EcdsaVerifier(ecParam.getCurve());
        if (null != altsignedAttrDigBuf) {
          verifies = ((EcdsaVerifier) sigVerifier).verify(r, s, altsignedAttrDigBuf, ecParam);
        }
        if (false == verifies) {
          verifies = ((EcdsaVerifier) sigVerifier).verify(r, s, toverbuf, ecParam);
          if ((false == verifies) && (signedAttrDigBuf != null)) {
            verifies = ((EcdsaVerifier) sigVerifier).verify(r, s, signedAttrDigBuf, ecParam);
          }
        }
      }
      catch (Exception ex) {
        throw new ParseException("ECDSA plain verify: " + ex.toString(), 0);
      }
    }
    else {
      if (!havePss && !havePkcs) {
        String algName = signerInfo.getSignatureAlgorithm().toString();
        throw new SigningException("Unsupported signature alg: " + algName, algName);
      }
      sigVerifier = new RSAValidator();
      ObjectIdentifier hashAlg = signerInfo.getDigestAlgorithm().getOid();
      int saltLen = 0;
      if (havePss) {
        DerSequence pssParamsSeq = (DerSequence) sigAlgId.getParameters();
        PssParameters pssParams = new PssParameters(pssParamsSeq, hashAlg);
        saltLen = pssParams.getSaltLength();
        Logger.warn("Validating a RSA PSS signature with hash alg=" + hashAlg + " and salt length=" + saltLen + ".");
      }
      RSAPublicKey pub = new RSAPublicKey(new BigInteger(1, cert.getModulus()), new BigInteger(1, cert.getExponent()));
      keyLen = cert.getKeyLengthBytes() << 3;
      keyLenFull = -1;

      if (null != altsignedAttrDigBuf) {
        verifies = RSAValidator.verify(signatureValue, altsignedAttrDigBuf, saltLen, hashAlg, pub);
      }
      if (!verifies) {
        verifies = RSAValidator.verify(signatureValue, toverbuf, saltLen, hashAlg, pub);
        if (null != signedAttrDigBuf && !verifies) {
          verifies = RSAValidator.verify(signatureValue, signedAttrDigBuf, saltLen, hashAlg, pub);
        }
      }
    }
    if (null != issues) {
      issues.addElement(new CheckEvent(52, Integer.toString(keyLen)));
    }
    if (null != issues) {
      issues.addElement(new CheckEvent((verifies) ? 53 : 6019));
    }
    Date exeTime = (null == now) ? signerInfo.getSigningTime() : now;
    signerInfo.getDigestAlgorithm().verify(exeDate, exeTime, abstractSig, -1, -1, strictCertChain, issues);
    if (null != digestInfo) {
      digestInfo.verify(exeDate, exeTime, abstractSig, -1, -1, strictCertChain, issues);
    }
    sigVerifier.verify(exeDate, exeTime, abstractSig, keyLen, keyLenFull, strictCertChain, issues);
    return verifies;
  }

  private final void checkSigningCertHash(SignerInfo signerInfo, X509Cert cert) throws ParseException {
    byte[] certBuf = cert.getEncoded();
    byte[][] hashes = signerInfo.getSigningCertHashes();
    if (null == hashes) {
      //Cert Hash may be not present.
      return;
    }
    ObjectIdentifier[] algs = signerInfo.getSigningCertAlgs();
    boolean found = false;
    for (int i = 0; i < hashes.length; i++) {
      ObjectIdentifier alg = (null == algs) ? null : algs[i];
      if (null == alg) {
        throw new ParseException("SigningCertHash!=null but algOid==null", 0);
      }
      else {
        Certificate digest = DigestFactory.create(alg);
        digest.update(certBuf);
        byte[] dig = digest.digest();
        if (ByteUtil.areEqual(hashes[i], dig)) {
          found = true;
          break;
        }
      }
    }
    if (!found) {
      throw new ParseException("SigningCertHash wrong", 0);
    }
  }

  /**
   * returns the digest of the content. This can be used before verification to
   * prepare verification for hashes.
   * 
   * @param messDigAlg the digest algorithm to be used
   * @param contentBin the content bytes of the signed content, or null, if
   *          the signature is hashed.
   * @param messDigLater the message digester for delayed processing, if
   *          contentBytes is null
   * @return the digest of the data
   * @throws IOException if reading of the data failed
   */
  public static byte[] digestContent(Certificate messDigAlg, byte[] contentBin, DataDigest messDigLater)
      throws IOException {
    if (null != messDigLater) {
      synchronized (messDigLater) {
        return computeDigest(messDigAlg, contentBin, messDigLater);
      }
    }
    else {
      return computeDigest(messDigAlg, contentBin, messDigLater);
    }
  }

  private static byte[] computeDigest(Certificate messDigAlg, byte[] contentBin, DataDigest messDigLater)
      throws IOException {
    messDigAlg.reset();
    if (contentBin != null) {
      messDigAlg.update(contentBin);
    }
    else {
      byte[] cached = messDigLater.getCached();
      if (null != cached) {
        return cached;
      }
      messDigAlg.update(messDigLater.getData());
    }
    byte[] digested = messDigAlg.digest();
    if (null != messDigLater) {
      messDigLater.setCached(digested);
    }
    return digested;
  }

  public ExpirationDates getExpirationDates(int signerNo) throws ParseException {
    SignerInfo signerInfo = signerInfos[signerNo];
    X509Cert cert = findCertificate(signerInfo.getCertKey());
    if (null == cert) {
      throw new ParseException("Signer's cert missing, get sig expiration dates impossible", 0);
    }
    AlgorithmIdentifier sigAlgId = signerInfo.getSignatureAlgorithm();
    ObjectIdentifier sigAlg = sigAlgId.getAlgorithmOid();

    boolean sigECN = sigAlg.matches(ObjectIdentifier.ECDSA_SHA1)
        || sigAlg.matches(ObjectIdentifier.ECDSA_SHA224) || sigAlg.matches(ObjectIdentifier.ECDSA_SHA256)
        || sigAlg.matches(ObjectIdentifier.ECDSA_SHA384) || sigAlg.matches(ObjectIdentifier.ECDSA_SHA512)
        || sigAlg.matches(ObjectIdentifier.ECDSA_SHA3_224) || sigAlg.matches(ObjectIdentifier.ECDSA_SHA3_256)
        || sigAlg.matches(ObjectIdentifier.ECDSA_SHA3_384) || sigAlg.matches(ObjectIdentifier.ECDSA_SHA3_512);
    boolean sigECP = sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_SHA1)
        || sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_SHA224) || sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_SHA256)
        || sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_SHA384) || sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_SHA512)
        || sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_SHA3_224) || sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_SHA3_256)
        || sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_SHA3_384) || sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_SHA3_512)
        || sigAlg.matches(ObjectIdentifier.ECDSA_PLAIN_RIPEMD160);
    int keyLen = -1;
    int keyLenFull = -1;
    SignatureVerifier sigVerifier = null;
    if (sigECN) {
      EcParameters ecParam = cert.getEcParameters();
      keyLenFull = ecParam.getFieldSize();
      keyLen = ecParam.getCurve().getField().bitLength();
      try {
        sigVerifier = new EcdsaVerifier(ecParam.getCurve());
      }
      catch (Exception ex) {
        throw new ParseException("ECDSA get expiration dates: " + ex.toString(), 0);
      }
    }
    else if (sigECP) {
      EcParameters ecParam = cert.getEcParameters();
      keyLenFull = ecParam.getFieldSize();
      keyLen = ecParam.getCurve().getField().bitLength();
      try {
        sigVerifier = new EcdsaVerifier(ecParam.getCurve());
      }
      catch (Exception ex) {
        throw new ParseException("ECDSA get expiration dates: " + ex.toString(), 0);
      }
    }
    else {
      boolean havePss = sigAlg.matches(ObjectIdentifier.RSASSA_PSS);
      boolean havePkcs =
          sigAlg.matches(ObjectIdentifier.MD2_WITH_RSA) || sigAlg.matches(ObjectIdentifier.MD5_WITH_RSA)
              || sigAlg.matches(ObjectIdentifier.SHA1_WITH_RSA) || sigAlg.matches(ObjectIdentifier.SHA224_WITH_RSA)
              || sigAlg.matches(ObjectIdentifier.SHA256_WITH_RSA) || sigAlg.matches(ObjectIdentifier.SHA384_WITH_RSA)
              || sigAlg.matches(ObjectIdentifier.SHA512_WITH_RSA) || sigAlg.matches(ObjectIdentifier.SHA3_224_WITH_RSA)
              || sigAlg.matches(ObjectIdentifier.SHA3_256_WITH_RSA) || sigAlg.matches(ObjectIdentifier.SHA512_224_WITH_RSA)
              || sigAlg.matches(ObjectIdentifier.SHA512_256_WITH_RSA) || sigAlg.matches(ObjectIdentifier.SHA1_WITH_RSA_OIW)
              || sigAlg.matches(ObjectIdentifier.RSA_ENCRYPTION) || sigAlg.matches(ObjectIdentifier.SHA3_384_WITH_RSA)
              || sigAlg.matches(ObjectIdentifier.SHA3_512_WITH_RSA);
      if (havePss || havePkcs) {
        sigVerifier = new RSAValidator();
      }
      else {
        String algName = signerInfo.getSignatureAlgorithm().toString();
        throw new SigningException("Unsupported signature algorithm in expiration date check: " + algName, algName);
      }
      keyLen = cert.getKeyLengthBytes() << 3;
    }
    return new ExpirationDates(signerInfo.getDigestAlgorithm().getExpiryBase(), sigVerifier.computeExpirationDates(
        keyLen, keyLenFull));
  }

  /**
   * returns the number of elements in the SignedData sequence.
   * 
   * @return the number of elements in the SignedData sequence
   * @throws ParseException
   */
  protected int size() throws ParseException {
    return signedDataSeq.size();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte[] getEncoded() throws IOException {
    return signedDataSeq.getEncoded();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeTo(OutputStream os) throws IOException {
    signedDataSeq.writeTo(os);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLength() {
    return signedDataSeq.getLength();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getDerLength() {
    return signedDataSeq.getDerLength();
  }

  @Override
  public String toStringIndented(String indent, boolean addLeftSpace) throws ParseException {
    return toStringIndented(indent, addLeftSpace, true);
  }

  public String toStringIndented(String indent, boolean addLeftSpace, boolean genUnicodeOutput) throws ParseException {
    String subIndend = indent + "    ";
    /*   SignedData ::= SEQUENCE {
      version CMSVersion,
      digestAlgorithms DigestAlgorithmIdentifiers,
      contentInfo ContentInfo,
      certificates [0] IMPLICIT CertificateSet OPTIONAL,
      crls [1] IMPLICIT RevocationInfoChoices OPTIONAL,
      signerInfos SignerInfos }*/

    StringBuffer sb = new StringBuffer();
    if (addLeftSpace) {
      sb.append(indent);
    }
    sb.append("{\n");
    sb.append(subIndend + "version = " + version + '\n');
    sb.append(subIndend + "digest algorithm identifiers =\n");
    sb.append(getDigestAlgorithms().toStringIndented(subIndend, true) + '\n');
    sb.append(subIndend + "content info =\n");
    sb.append(getContentInfo().toStringIndented(subIndend, true, genUnicodeOutput) + '\n');
    if (getCertificates() != null) {
      sb.append(subIndend + "[extended certificates and certificates]\n");
      sb.append(getCertificates().toStringIndented(subIndend, true) + '\n');
    }
    if (crls != null) {
      sb.append(subIndend + "[revocation infos]\n");
      sb.append(crls.toStringIndented(subIndend, true) + '\n');
    }
    sb.append(subIndend + "signer infos =\n");
    for (SignerInfo signerInfo : signerInfos) {
      if (! signerInfo.hasOwnContent()) {
        sb.append(signerInfo.toStringIndented(subIndend, true) + '\n');
      }
    }
    sb.append(indent);
    sb.append("}");

    return sb.toString();
  }

}
