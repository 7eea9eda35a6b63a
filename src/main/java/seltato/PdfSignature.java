package seltato;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A signature found in a PDF document, holding its byte ranges, subfilter,
 * signed data container and related information.
 */

public class PdfSignature
{

/**
 * The PDF document's bytes.
 */
   private byte[] document;

/**
 * The starting index of the first signed byte range.
 * @see #range1Length
 */
   private int range1Start;

/**
 * The length of the first signed byte range.
 * @see #range1Start
 */
   private int range1Length;

/**
 * The starting index of the second signed byte range.
 * @see #range2Length
 */
   private int range2Start;

/**
 * The length of the second signed byte range.
 * @see #range2Start
 */
   private int range2Length;

/**
 * The signed data container used for verifying the signature.
 * @see #verify
 */
   private SignedDataWrapper verifier;

/**
 * The certificates of the signed data container followed by the certificates
 * passed to the constructor.
 * @see #verifier
 */
   private X509Cert[] certificates;

/**
 * The OCSP responses from the document security store which could be
 * assigned to one of the certificates.
 * @see #certificates
 */
   private DssStore dssStore = new DssStore();

/**
 * The context of the signature dictionary.
 */
   private DictionaryContext context;

/**
 * The signature dictionary's content bytes.
 */
   private byte[] signatureBytes;

/**
 * The signer certificate's bytes, used with the adbe.x509.rsa_sha1 subfilter.
 * @see #getSignerCertificate
 */
   private byte[] signerCertBytes;

/**
 * The timestamp bytes, set for the ETSI.RFC3161 subfilter.
 */
   private byte[] timestampBytes;

/**
 * The signature date as given in the signature dictionary. It is not
 * trustworthy information.
 */
   private Date signDate;

/**
 * The signature dictionary's subfilter.
 * @see #getSubfilter
 */
   private String subfilter;

/**
 * The signature's number.
 */
   private int number;

/**
 * Is this signature a &quot;whole document&quot; signature? See {@link
 * #isWholeDocument isWholeDocument}.
 */
   private boolean wholeDocument;

/**
 * The version for which the signature status is of interest.
 * @see #getVersion
 */
   private int version;
/**
 * Verification flags.
 */
   private int flags;

/**
 * Main constructor for this class, setting all class attributes. The arrays
 * passed as parameters are not being cloned.
 * @param document   the PDF object's document
 * @param range1Start first byte range - start position
 * @param range1Length  first byte range - length
 * @param range2Start second byte range - start position
 * @param range2Length second byte range - length
 * @param verifier  the signed data container
 * @param signatureBytes the signature dictionary's content bytes
 * @param signerCertBytes the signer certificate's bytes
 * @param certificates additional certificates
 * @param ocspResponses OCSP responses from the document security store
 * @param number  the signature's number
 * @param signDate the date of the digital signing.
 * @param subfilter the dictionary's subfilter value
 * @param context the signature dictionary's context
 * @param version the version for which the signature status is of interest
 * @param wholeDocument is the signature regarded as a "whole document" signature
 * @param flags the verification flags.
 * @throws java.text.ParseException if the signer certificates cannot be read.
 */
   public PdfSignature(byte[] document, int range1Start, int range1Length, int range2Start,
      int range2Length, SignedDataWrapper verifier, byte[] signatureBytes, byte[] signerCertBytes, X509Cert[] certificates,
      ParsedOcspResponse[] ocspResponses, int number, Date signDate, String subfilter, DictionaryContext context, int version, boolean wholeDocument, int flags)
      throws java.text.ParseException
   {
      this.document = document;
      this.range1Start = range1Start;
      this.range1Length = range1Length;
      this.range2Start = range2Start;
      this.range2Length = range2Length;
      this.signerCertBytes = signerCertBytes;
      this.verifier = verifier;
      this.signDate = signDate;
      this.number = number;
      this.signatureBytes = signatureBytes;
      this.context = context;
      this.wholeDocument = wholeDocument;
      this.version = version;
      this.flags = flags;
      // A missing or empty subfilter defaults to adbe.pkcs7.detached, so subfilter is never null
      // afterwards.
      if (subfilter == null || subfilter.length() < 1) // If null or empty: assume the
         // standard Adobe PKCS #7 type
         this.subfilter = "adbe.pkcs7.detached";
      else
         // ...otherwise take the specified type
         this.subfilter = subfilter;
      // If the signature type is ETSI.RFC3161, then the signatureBytes should be
      // the timestamp itself:
      if (this.subfilter.equals("ETSI.RFC3161"))
         timestampBytes = this.signatureBytes;
      // Assumes a non-null verifier; the signed data container is consulted even for the
      // adbe.x509.rsa_sha1 subfilter.
      X509Cert[] containerCerts = verifier.getSignerInfos(0);
      int localCount = containerCerts == null ? 0 : containerCerts.length;
      int externalCount = certificates == null ? 0 : certificates.length;
      // The container's certificates come first, followed by the passed ones. For example 2 plus 3
      // give an array of 5.
      this.certificates = new X509Cert[localCount + externalCount];
      if (null != containerCerts)
         System.arraycopy(containerCerts, 0, this.certificates, 0, localCount);
      if (null != certificates)
         System.arraycopy(certificates, 0, this.certificates, localCount, externalCount);
      // If there are any OCSP responses and they can be fitted to one of the
      // certificates, then they are added to the document security store:
      if (ocspResponses != null)
         for (ParsedOcspResponse ocspResponse : ocspResponses)
         {
            CertStatus[] stats = ocspResponse.getCertStatuses();
            if (null == stats)
               Logger.info(
                  "Ignoring OCSP response from PDF's Document Security Store since there is no cert status in it: "
                     + ocspResponse.toString());
            else
               if (stats.length != 1)
                  Logger.info(
                     "Ignoring OCSP response from PDF's Document Security Store since there are "
                        + stats.length
                        + " cert status in it: "
                        + ocspResponse.toString());
               else
               {
                  CertStatus stat = stats[0];
                  for (X509Cert cert : this.certificates)
                  {
                     // A certificate matches when both its serial number and the hash of its
                     // issuer name equal the values in the response's certificate id.
                     CertId cid = stat.getCertId();
                     if (cid.getSerialNumber().equals(cert.getSerialNumber()))
                     { // Serial number matches
                        String issuerCertAlgo = cid.getHashAlgorithm().getName();
                        Certificate issuerCertificateDigester = DigestFactory.getInstance(issuerCertAlgo);
                        try
                        {
                           issuerCertificateDigester.update(cert.getIssuer().getEncoded());
                        }
                        catch (Exception ex)
                        {
                           Logger
                              .info("Ignoring OCSP response from PDF's Document Security Store due to issuer name error: "
                                 + ex.getMessage());
                        }
                        if (ByteUtil.areEqual(issuerCertificateDigester.digest(), cid.getIssuerNameHash()))
                        {
                           Logger.debug("Assigned OCSP responses from PDF's DSS to the certificate of "
                              + cert.getSubject().getDisplayName());
                           dssStore.addResponse(cert.getEncoded(), ocspResponse.getEncoded());
                           // Each response is assigned to the first matching certificate only.
                           break;
                        }
                     }
                  }
               }
         }
   }

/**
 * Return the signature value of the signed data container.
 * @return The signature bytes, or <code>null</code> for the
 * adbe.x509.rsa_sha1 subfilter.
 * @throws java.io.IOException if the signature value cannot be read.
 * @throws java.text.ParseException if the signature value cannot be parsed.
 */
   public byte[] getContent() throws java.io.IOException, java.text.ParseException
   {
      // Returns null for adbe.x509.rsa_sha1, which has no container signature value.
      if (getSubfilter().equals("adbe.x509.rsa_sha1"))
         return null;
      return verifier.getSignatureValue(0);
   }

/**
 * Return the signed data, i.e. the concatenation of both byte ranges of the
 * document.
 * @return The signature's signed data.
 */
   public byte[] getSignedData()
   {
     // The result is range 1 followed directly by range 2; the gap between them is excluded.
     // Out-of-bounds ranges throw IndexOutOfBoundsException.
     byte[] bytes = new byte[range1Length+range2Length];
     System.arraycopy(document, range1Start, bytes, 0, range1Length);
     System.arraycopy(document, range2Start, bytes, range1Length, range2Length);
     return bytes;
   }

/**
 * Return the signed data container.
 * @return The signature container's verifier object.
 * @see #verifier
 */
   public SignedDataWrapper getVerifier()
   {
      return verifier;
   }

/**
 * Get an entry of the signature dictionary as a string. If the entry cannot
 * be read for some reason, the exception's message is returned.
 * @param key the dictionary's key
 * @param encoding passed on to the string conversion of string entries
 * @return A string representation of the element found using the passed key
 */
   public String getEntryText(String key, String encoding)
   {
      try
      {
         return getValueAs(key, encoding);
      }
      catch (Exception ex)
      {
         return ex.getMessage();
      }
   }

/**
 * Internally get the value of a key from the signature's PDF dictionary
 * @param key the dictionary's key
 * @param encoding passed on to the string conversion of string entries
 * @return A string representation of the element found using the passed key
 */
   private String getValueAs(String key, String encoding) throws Exception
   {
      // A missing key makes obj null and leads to a NullPointerException. getEntryText turns that
      // exception's message into its return value.
      PdfElement obj = context.getObject().get(key);
      if (obj instanceof PdfString)
         return ((PdfString) obj).decode(true, encoding);
      else
         if (obj instanceof PdfHexString)
            return ((PdfHexString) obj).decode(encoding);
         else
            return obj.toString();
   }

/**
 * Check if the signature dictionary contains the passed key.
 * @param key the dictionary's key
 */
   public boolean containsKey(String key)
   {
      return context.getObject().containsKey(key);
   }

/**
 * Return the signature date given in the signature dictionary. It is not
 * trustworthy information.
 * @return The signature date, or <code>null</code> if it is not set.
 */
   public Date getSignDate()
   {
      return signDate;
   }

/**
 * Return the first signer information of the signed data container.
 * @return The signature's signer information.
 * @see SignerInfo
 */
   public SignerInfo getSignerInfo() throws java.text.ParseException
   {
      return verifier.getSignerInfoAt(0);
   }

/**
 * Return the signer's certificate.
 * @return The signer's certificate.
 */
   public X509Cert getSignerCertificate() throws java.text.ParseException
   {
      if (subfilter.equals("adbe.x509.rsa_sha1"))
      {
         try
         {
            // Only adbe.x509.rsa_sha1 takes the certificate from its raw bytes; every other
            // subfilter asks the container.
            return new X509Cert(signerCertBytes);
         }
         catch (java.io.IOException ex)
         {
            throw new java.text.ParseException("PDF.getSignersCert: " + ex, 0);
         }
      }
      else
         return verifier.getSignerInfo(0);
   }

/**
 * Return the signer's name.
 * @return The signer's name, or <code>null</code> for the adbe.x509.rsa_sha1
 * subfilter.
 */
   public String getSignerName() throws java.text.ParseException
   {
      if (subfilter.equals("adbe.x509.rsa_sha1"))
         return null;
      else
         return verifier.getSubjectName(0);
   }

/**
 * Return the signer's location.
 * @return The signer's location, or <code>null</code> for the
 * adbe.x509.rsa_sha1 subfilter.
 */
   public String getLocation() throws java.text.ParseException
   {
      if (subfilter.equals("adbe.x509.rsa_sha1"))
         return null;
      else
         return verifier.getHashAlgorithmName(0);
   }

/**
 * Return the signers' names.
 * @return An array of the signers' names, or <code>null</code> if they cannot
 * be read.
 */
public String[] getSignerNames()
  {
    if (subfilter.equals("adbe.x509.rsa_sha1"))
    {
      try
      {
        return SignedDataWrapper.getSignerDetails(new X509Cert(signerCertBytes), null);
      }
      catch (Exception ex)
      {
        Logger.logException(ex);
        return null;
      }
    }
    else
      return verifier.getSignerAttributes(0);
  }

/**
 * Return the signer's contact information.
 * @return The signer's contact information, or <code>null</code> for the
 * adbe.x509.rsa_sha1 subfilter.
 */
   public String getContactInfo() throws java.text.ParseException
   {
      if (subfilter.equals("adbe.x509.rsa_sha1"))
         return null;
      else
         return verifier.getSignatureMethod(0);
   }

/**
 * Return the signer's timestamps.
 * @return The signer's timestamps, or <code>null</code> for the
 * adbe.x509.rsa_sha1 subfilter.
 */
  public EmbeddedTimeStamp[] getTimestamps()
  {
    if (subfilter.equals("adbe.x509.rsa_sha1"))
      return null;
    else
      return verifier.getSignedAttributes(0);
  }

/**
 * Return the signer's document timestamps.
 * @return The signer's document timestamps, or <code>null</code> for the
 * adbe.x509.rsa_sha1 subfilter.
 */
   public EmbeddedTimeStamp[] getDocumentTimestamps()
   {
      if (subfilter.equals("adbe.x509.rsa_sha1"))
         return null;
      else
      {
         return verifier.getUnsignedAttributes(0);
      }
   }

/**
 * Get the certificates of the signed data container and the additionally
 * passed certificates.
 * @return The certificates.
 */
   public X509Cert[] getCertificates() throws java.text.ParseException
   {
      return certificates;
   }

   public byte[] filterData(byte [] encodedCert, int index) throws java.text.ParseException
   {
      // An OCSP response assigned from the DSS is returned in preference to the container's
      // computed value.
      byte[] data = dssStore.getResponse(encodedCert);
      if (data != null)
        return data; // return the assigned OCSP response
      else
        return verifier.computeDigest(encodedCert, index);
   }

   public Enumeration getCertificateChain(X509Cert signer) throws java.text.ParseException
   {
      if (subfilter.equals("adbe.x509.rsa_sha1"))
         return new Vector().elements();
      else
         return verifier.getCounterSignatures(signer, 0);
   }

/**
 * Return the digester for the signature's digest algorithm.
 * @return The digester matching the signature's subfilter.
 */
   public Certificate getCertificateInfo() throws java.text.ParseException
   {
      try
      {
         if (getSubfilter().equals("adbe.pkcs7.detached")
            || getSubfilter().equals("ETSI.CAdES.detached"))
         {
            return getSignerInfo().getDigest();
         }
         else if (getSubfilter().equals("ETSI.RFC3161"))
         {
            // Only the ETSI.RFC3161 subfilter sets timestampBytes, so this branch relies on that
            // subfilter check.
            TimeStampToken timeStampToken = new TimeStampToken(new ByteArrayInputStream(timestampBytes));
            return DigestFactory.getInstance(timeStampToken.getHashAlgorithm().getName());
         } else if (getSubfilter().equals("adbe.pkcs7.sha1"))
         {
            return getSignerInfo().getDigest();
         } else if (getSubfilter().equals("adbe.x509.rsa_sha1"))
         {
           Asn1Object asn1Content = null;
           X509Cert cert = new X509Cert(signerCertBytes);
           try
           {
             asn1Content = Asn1Reader.parse(signatureBytes);
           }
           catch (Exception e)
           {
             throw new java.text.ParseException("Signature in signature dictionary with number "
                                                + number + " using subfilter " + getSubfilter()
                                                + " is not DER encoded: " + e.getMessage(), 0);
           }
           if (!(asn1Content instanceof OctetString))
             throw new java.text.ParseException("DER encoded signature in signature dictionary with number "
                 + number + " using subfilter " + getSubfilter() + " is not an octet string but "
                                                + asn1Content.getClass().getName(), 0);
           byte[] asn1 = ((OctetString) asn1Content).getOctets();
           // Apply the public key to the given signature:
           byte[] nonpaddedSignature = new BigInteger(1, asn1)
             .modPow(new BigInteger(1, cert.getPublicExponent()), new BigInteger(1, cert.getModulus()))
             .toByteArray();
           // Create a digester for the digest algorithm found in the signature
           return DigestFactory.getInstance(
             KeyUtils.decodeDigestInfo(nonpaddedSignature, true, null).getAlgorithm());
         } else
         {
            throw new java.text.ParseException("Signature in signature dictionary with number "
                  + number + " uses unknown subfilter " + getSubfilter() + ".", 0);
         }
      } catch (java.io.IOException x)
      {
         Logger.logException(x);
         throw new java.text.ParseException("IOException in verify: " + x, 0);
      }
   }

/**
 * Return the signature dictionary's subfilter.
 * @return The signature dictionary's subfilter.
 * @see #subfilter
 */
   public String getSubfilter()
   {
      return subfilter;
   }

   @Override
   public String toString()
   {
      if (verifier != null)
         return verifier.toString();
      else
         return "PDF signature";
   }

/**
 * Return whether the signature is regarded as a &quot;whole document&quot;
 * signature.
 * @return <code>true</code> if the signature is a &quot;whole document&quot;
 * signature, else <code>false</code>.
 */
   public boolean isWholeDocument()
  {
    return wholeDocument;
  }

/**
 * Return the version for which this object's signature verification status
 * is set.
 * @return The version to which this signature status object is set.
 * @see #version
 */
   public int getVersion()
   {
      return version;
   }

public ExpirationDates getRevocationInfo() throws java.text.ParseException
  {
    return verifier.getSignerCertificate(0);
  }

/**
 * Verify the signature against the signed data.
 * @param ts date at which certificates are checked
 * @param cb A ChainBuilder that contains the trust anchors and other reliable certs
 * @param root passed on to the verification of the signed data container
 * @param addData passed on to the verification of the signed data container
 * @return the verification status
 * @throws java.text.ParseException If the signature container could not be parsed.
 */
  public boolean verify(Date ts, ChainBuilder cb, boolean root, Vector addData)
    throws java.text.ParseException,VerificationException
  {
    // Only the first signer, index 0, of the container is verified.
    int signerNumber = 0;
    try
      {
        byte[] signedData = getSignedData();
        boolean valid = false;
        if (getSubfilter().equals("adbe.pkcs7.detached")
            || getSubfilter().equals("ETSI.CAdES.detached"))
        {
          // The container digests the signed data itself; no precomputed digest is passed.
          valid = verifier.verifySignature(signerNumber, signedData, null, null,
                                           signDate, ts, root, addData);
        }
        else if (getSubfilter().equals("ETSI.RFC3161"))
        {
          TimeStampToken timeStampToken = new TimeStampToken(new ByteArrayInputStream(timestampBytes));
          // Digest the signed data with the timestamp's hash algorithm and
          // verify the timestamp against it
          Certificate digester = DigestFactory.getInstance(
              timeStampToken.getHashAlgorithm().getName());
          digester.update(signedData);
          // The 60L passed here is forwarded unchanged to the timestamp verification.
          valid = timeStampToken.verify(null, digester.digest(),
                                    ts, cb, null, null, null, addData, 60L, true,
                                    root);
        }
        else if (getSubfilter().equals("adbe.pkcs7.sha1"))
        {
           Digester digester = new Digester();
           digester.update(signedData);
           byte[] digestValue = digester.digest();
           // The container's stored value must match the digest of the signed data, and the
           // signature must also verify. Both results are combined with a non-short-circuit &, so
           // the signature check runs even after a digest mismatch.
           valid = ByteUtil.areEqual(digestValue, verifier.getSeqSize());
           valid = valid & verifier.verifySignatureAt(signerNumber, ts, cb, root, false, addData);
        } else if (getSubfilter().equals("adbe.x509.rsa_sha1"))
        {
          // add the signer certificate to the container
          X509Cert signerCert = new X509Cert(signerCertBytes);
          // Adds the signer certificate and the signer to the container before creating the signer
          // info. This mutates the shared verifier, so calling verify again adds them again.
          verifier.addCertificate(signerCert, 0);
          verifier.addSigner(signerCert);
       Asn1Object asn1Content = null;
           try
           {
             asn1Content = Asn1Reader.parse(signatureBytes);
           }
           catch (Exception e)
           {
             throw new java.text.ParseException("Signature in signature dictionary with number "
                                                + number + " using subfilter " + getSubfilter()
                                                + " is not DER encoded: " + e.getMessage(), 0);
           }
           if (!(asn1Content instanceof OctetString))
             throw new java.text.ParseException("DER encoded signature in signature dictionary with number "
                 + number + " using subfilter " + getSubfilter() + " is not an octet string but "
                                                + asn1Content.getClass().getName(), 0);
           byte[] asn1 = ((OctetString) asn1Content).getOctets();
           // Derives the digest algorithm by applying the public key to the signature, through the
           // same parse as above.
           Certificate digest = getCertificateInfo();
           SignerInfo sigInfo = verifier.createSignerInfo(false, null, (HashAlgorithm) digest, false, signerCert, null, null, null, null);
           verifier.addSignature(sigInfo, asn1, false);
           valid = verifier.verifySignatureAt(signerNumber, ts, cb, root, false, addData);
        } else
        {
          throw new java.text.ParseException("Signature in signature dictionary with number "
                + number + " uses unknown subfilter " + getSubfilter() + ".", 0);
        }
        return valid;
      } catch (java.io.IOException x)
      {
         Logger.logException(x);
         throw new java.text.ParseException("IOException in verify: " + x, 0);
      }
  }
}
