package seltato;

import java.io.IOException;
import java.io.InvalidClassException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

/**
  * Builds and validates the chain of certificates from a given certificate up to a trust anchor.
  */
public class ChainBuilder 
{
  //------------------------------------------------------------------------------------------------------------------
  private CertificateStatusCodes certStore;
  private long startTime = System.currentTimeMillis();

  //------------------------------------------------------------------------------------------------------------------
  /**
    * Creates a chain builder using a set of certificates known to the verifier.
    */
  public ChainBuilder (CertificateStatusCodes certificateStatusCodes)
  {
    this.certStore = certificateStatusCodes;
  }

  //------------------------------------------------------------------------------------------------------------------
  /**
    * Adds additional certificates known to the verifier.
    */
  public void addCertificates (X509Cert[] certificates)
  {
    this.certStore.add (certificates);
  }

  //------------------------------------------------------------------------------------------------------------------
  /**
    * Gets the certificates known to the verifier.
    */
  public CertificateStatusCodes getCertStore()
  {
    return certStore;
  }

  //------------------------------------------------------------------------------------------------------------------
  /**
    * This method searches for certificates that could be used to check a certificate with the given issuer name.
    *
    * <ul>
    *   <li>If the "key identifier" field of the given Authority Key Identifier (AKI) is not null, then search for 
    *     all certificates matching the issuer name and this key identifier.
    *   <li>If the "Authority certificate issuer" field of the AKI is not null, then search for all certificates 
    *     matching this issuer and the "Authority certificate serial number".
    *   <li>Always search for all certificates matching the issuer name alone.
    * </ul>
    *
    * The found certificates are combined without duplicates.  It is up to the caller to use the authority key 
    * identifier for further checks.
    *
    * @param issuerDn The issuer name of the certificate to be checked.
    * @param authorityKeyIdentifier The AKI extension, if present, or null.
    * @return A list of certificates that may be used to check the certificate.
    */
  public X509Cert[] findCertificates (DistinguishedName issuerDn, 
                                      AuthorityKeyIdentifier authorityKeyIdentifier) 
    throws IOException
  {
    
    byte                  keyId[]        = null;
    DistinguishedName     issuerCertIssuerDn   = null;
    BigInteger            issuerCertSerialNumber   = null;
    if (null != authorityKeyIdentifier)
    {
      keyId = authorityKeyIdentifier.getKeyId();
      issuerCertIssuerDn = authorityKeyIdentifier.getIssuerDn();
      issuerCertSerialNumber = authorityKeyIdentifier.getSerialNumber();
    }

    X509Cert[] certsBySerialNumber = null;
    if (null != issuerCertIssuerDn)
    {
      CertSelector filter = 
        new CertSelector (issuerCertIssuerDn, issuerCertSerialNumber.toByteArray());
      certsBySerialNumber = certStore.search (filter);
    }

    X509Cert[] certsByKeyId = null;
    if (null != keyId) 
    {
      CertSelector filter = 
        new CertSelector (issuerDn, keyId);
      certsByKeyId = certStore.search (filter);
    }

    // Always search by name only.
    CertSelector filter = new CertSelector (issuerDn, null);
    // The name-only search always runs, so a result is returned even when the key-identifier
    // searches find nothing; any of the three results may be null and is skipped below.
    X509Cert [] certsByName = certStore.search (filter);

    // Remove duplicates...
    HashSet totalList = new HashSet();
    if (null != certsBySerialNumber) totalList.addAll (Arrays.asList (certsBySerialNumber));
    if (null != certsByKeyId) totalList.addAll (Arrays.asList (certsByKeyId));
    if (null != certsByName) totalList.addAll (Arrays.asList (certsByName));

    X509Cert[] possibleCerts 
      = (X509Cert[]) totalList.toArray (new X509Cert [totalList.size()]);
    return possibleCerts;

  } // findCertificates

  //------------------------------------------------------------------------------------------------------------------
  /**
    * Validates the certificate chain for the given certificate.
    *
    * @param cert The certificate that is to be checked.
    * @param testDate The verification date for certificate validation. If null, this method does not validate whether 
    *    the certificate is within its validity period.
    * @param messages Messages describing the progress and result of the verification.
    * @param descriptions Descriptions of the checked certificates.
    * @param skipRejected If true, the given certificate is not checked for being rejected.
    * @param skipNameConstraints If true, the given certificate is not checked for name constraints.
    * @param requireQualified If the certificate must be qualified, true; otherwise, false.
    * @return 1 if the chain ends at a trust anchor, 0 if no issuer certificate was found, -1 on a validation error.
    */
  public int validate (BaseCertificate cert,                      Date testDate,
                       Vector<String> messages,                     Vector<Object> descriptions,
                       boolean skipRejected, boolean skipNameConstraints,
                       boolean requireQualified)
  {
    // No certificate list and no check list are collected on this path; those two arguments are
    // passed as null.
    return validateChain (cert, testDate, messages, descriptions, null, null, skipRejected,
                          skipNameConstraints, requireQualified);

  } // validate (7 args)

  //------------------------------------------------------------------------------------------------------------------
  /**
    * Validates the certificate chain for the given certificate.
    *
    * @param cert The certificate that is to be checked.
    * @param testDate The verification date for certificate validation. If null, this method does not validate whether 
    *    the certificate is within its validity period.
    * @param messages Messages describing the progress and result of the verification.
    * @param descriptions Descriptions of the checked certificates.
    * @param certificatList The checked certificates, or null.
    * @param checkList Check events describing each step of the verification, or null.
    * @param skipRejected If true, the given certificate is not checked for being rejected.
    * @param skipNameConstraints If true, the given certificate is not checked for name constraints.
    * @param requireQualified If the certificate must be qualified, true; otherwise, false.
    * @return 1 if the chain ends at a trust anchor, 0 if no issuer certificate was found, -1 on a validation error.
    */
  public int validateChain (BaseCertificate cert,                      Date testDate,
                            Vector<String> messages,                     Vector<Object> descriptions,
                            Vector<BaseCertificate> certificatList,                Vector<CheckEvent> checkList,
                            boolean skipRejected, boolean skipNameConstraints,
                            boolean requireQualified)
  {
    return buildAndValidate (cert, testDate, messages, descriptions, certificatList, checkList, skipRejected,
                             skipNameConstraints, requireQualified, null);
  }

  //------------------------------------------------------------------------------------------------------------------
  /**
    * Validates the certificate chain for the given certificate.
    *
    * The checks for rejection, name constraints and qualification apply to the given certificate only.
    *
    * @param cert The certificate that is to be checked.
    * @param testDate The verification date for certificate validation. If null, this method does not validate whether
    *    the certificate is within its validity period.
    * @param messages Messages describing the progress and result of the verification.
    * @param descriptions Descriptions of the checked certificates.
    * @param certificatList The checked certificates, or null.
    * @param checkList Check events describing each step of the verification, or null.
    * @param skipRejected If true, the given certificate is not checked for being rejected.
    * @param skipNameConstraints If true, the given certificate is not checked for name constraints.
    * @param requireQualified If the certificate must be qualified, true; otherwise, false.
    * @param qualified If true, the check for a qualified certificate is not performed.
    * @return 1 if the chain ends at a trust anchor, 0 if no issuer certificate was found, -1 on a validation error.
    */
  public int buildAndValidate (BaseCertificate cert,                          Date testDate,
                               Vector<String> messages,                             Vector<Object> descriptions,
                               Vector<BaseCertificate> certificatList,                        Vector<CheckEvent> checkList,
                               boolean skipRejected, boolean skipNameConstraints,
                               boolean requireQualified,
                               Boolean qualified)
  {
    String certDescription = describeCertificate (cert, checkList);

    // Check certificate with respect to the test date.
    if (null != testDate)
    {
      Date generationDate = null;
      Date effectiveDate = null;
      try
      {
        generationDate = cert.getNotBefore();
        effectiveDate = getEffectiveDate (cert);
      }
      catch (ParseException ex)
      {
        messages.addElement (ex.getMessage());
        descriptions.addElement (cert.toString());
        if (null != certificatList) certificatList.addElement (cert);
        return -1;
      }
      if (null != checkList)
      {
        checkList.addElement (new CheckEvent (1, generationDate));
        checkList.addElement (new CheckEvent (2, effectiveDate));
        checkList.addElement (new CheckEvent (3, testDate));
      }
      // A certificate revoked before the test date fails here, because the effective date is the
      // earlier of the revocation date and notAfter.
      if (testDate.after (effectiveDate) || testDate.before (generationDate))
      {
        // The test date is outside of the validity period.
        messages.addElement (MessageCatalog.format (90000100,
                                    new String[] {certDescription, "" + generationDate, 
                                                  "" + effectiveDate, "" + testDate}));
        descriptions.addElement (cert.toString());
        if (null != certificatList) certificatList.addElement (cert);
        if (null != checkList)      checkList.addElement 
          (new CheckEvent (6000));
        return -1;
      }
      else
      {
        if (null != checkList) checkList.addElement 
          (new CheckEvent (5));
      }
    }

    // Number of issuer steps taken so far; compared against the path length constraint of the
    // issuer found in each round.
    int depth = 0;
    boolean firstCert = true;
    // Holds the issuer's date checks from the previous round, so they are appended to the check
    // list only after that issuer's own description events have been recorded.
    Vector<CheckEvent> delayedCheckList = null;
    try
    {
      do
      {
        // The first certificate's description events were already recorded above, so they are not
        // added a second time.
        String currentDescription = describeCertificate (cert, firstCert ? null : checkList);
        // Validity checks of this certificate, recorded while it was selected as issuer.
        if (null != delayedCheckList)
        {
          ByteUtil.appendAll (delayedCheckList, checkList);
        }
        // Rejection, name constraint and qualification checks apply only to the starting
        // certificate, never to issuers found later in the chain.
        if (!skipRejected && firstCert && (cert instanceof X509Cert))
        {
          if (!checkNotRejected ((X509Cert) cert, currentDescription,
                                 descriptions, certificatList, messages, checkList))
          {
            return -1;
          }
        }
        if (!skipNameConstraints && firstCert && (cert instanceof X509Cert))
        {
          if (!checkNameConstraints((X509Cert) cert, currentDescription,
                                    descriptions, certificatList, messages, checkList))
          {
            return -1;
          }
        }
        // A non-null qualified value of true means the caller has already established
        // qualification, so the check is skipped.
        if (requireQualified && ((null == qualified) || !qualified.booleanValue()) && 
            firstCert && (cert instanceof X509Cert))
        {
          if (!checkQualified((X509Cert) cert, currentDescription,
                              descriptions, certificatList, messages, checkList))
          {
            return -1;
          }
        }
        // Reaching a trust anchor ends the loop with success; this is the only exit that returns
        // 1.
        boolean isTrustAnchor = (cert instanceof X509Cert) && certStore.isTrustAnchor ((X509Cert) cert);
        if (isTrustAnchor)
        {
          Logger.info ("Certificate \"" + ((X509Cert) cert).getSubject().getName()
                       + "\", SN=0x" + cert.getSerialNumber().toString(16) 
                       + " is a trust anchor."
                       + " Certificate chain completed.");
          if (null != descriptions) descriptions.add (cert.toString());
          if (null != certificatList) certificatList.addElement (cert);
          if (null != checkList) checkList.addElement (new CheckEvent (24));
          return 1;
        }

        DistinguishedName certIssuerDn = cert.getIssuer();
        if (null != checkList) checkList.addElement 
          (new CheckEvent (7, certIssuerDn.getName()));

        // Compare certificate extensions
        Extension[] extensionList = 
            (cert instanceof X509Cert)
          ? cert.getExtensions (new ObjectIdentifier (ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER))
          : null;
        AuthorityKeyIdentifier authorityKeyIdentity = null;
        if (null != extensionList)
        {
          // More than one AKI extension makes the certificate invalid, so it is rejected before
          // any issuer search.
          if (extensionList.length != 1)
          {
            // Multiple AKI extensions are invalid.
            messages.addElement
              (MessageCatalog.format (90000101, "auth"));
            descriptions.addElement (cert.toString());
            if (null != certificatList) certificatList.addElement (cert);
            if (null != checkList)      checkList.addElement (new CheckEvent (6001));
            return -1;
          }
          authorityKeyIdentity = (AuthorityKeyIdentifier) extensionList[0];
        }

        X509Cert[] potentialIssuingCAs
          = findCertificates (certIssuerDn, authorityKeyIdentity);
        byte [] certSubjectKeyIdentity = null;
        // If the combined search found nothing, retry by issuer name and this certificate's own
        // subject key identifier; only a null result from this retry yields 0 (no issuer).
        if (potentialIssuingCAs.length < 1)
        {
          if (cert instanceof X509Cert)
          {
            extensionList = cert.getExtensions 
              (new ObjectIdentifier (ObjectIdentifier.SUBJECT_KEY_IDENTIFIER));
            if (null != extensionList)
            {
              if (extensionList.length != 1)
              {
                // Multiple SKI extensions are invalid.
                messages.addElement
                  (MessageCatalog.format (90000101, "subject"));
                descriptions.addElement (cert.toString());
                if (null != certificatList) certificatList.addElement (cert);
                if (null != checkList) checkList.addElement
                  (new CheckEvent (6002));
                return -1;
              }
              SubjectKeyId certSubjectKeyIdentifier = (SubjectKeyId) extensionList[0];
              certSubjectKeyIdentity = certSubjectKeyIdentifier.getKeyId();
            }
          }

          CertSelector filter = new CertSelector (certIssuerDn, certSubjectKeyIdentity);
          potentialIssuingCAs = certStore.search (filter);
          // Potential issuers is null.
          if (null == potentialIssuingCAs)
          {
            // Couldn't find a valid path to a root CA.
            String[] msgArgs = new String[2];
            msgArgs[0] = currentDescription;
            msgArgs[1] = certIssuerDn.getName();
            if (null != messages) messages.addElement
              (MessageCatalog.format (61000001, msgArgs));
            if (null != descriptions) descriptions.addElement (cert.toString());
            if (null != certificatList) certificatList.addElement (cert);
            if (null != checkList) checkList.addElement
              (new CheckEvent (6003));
            return 0;
          }
        }

        X509Cert matchedIssuerCert = null;
        int maxPathLength = 0;
        // Output from issuers that fail the check is kept apart and reaches the caller only if no
        // issuer matches at all.
        Vector<String> failedDescriptions = new Vector<>(); // Not null!
        Vector<BaseCertificate> failedCertificatList       = new Vector<>(); // Not null!
        Vector<String> failedMessages      = new Vector<>(); // Not null!
        for (int i = 0; i < potentialIssuingCAs.length; i++)
        {
          // Each candidate gets fresh lists, so output from a failed candidate cannot mix into the
          // accepted candidate's output.
          Vector<String> issuerPosDescriptions = new Vector<>(); // Not null!
          Vector<BaseCertificate> issuerPosCerts             = new Vector<>(); // Not null!
          Vector<String> issuerPosMessages     = new Vector<>(); // Not null!
          Vector<CheckEvent> issuerPosCheckList        = new Vector<>(); // Not null!
          Vector<CheckEvent> issuerPosDelayedCheckList = new Vector<>(); // Not null!
          int[] pathLengths = { 0 };
          X509Cert issuingCA = potentialIssuingCAs[i];
          Logger.info ("Checking potential issuer certificate " + issuingCA.getIssuerName()
                       + " with SN " + issuingCA.getSerialNumber());
          boolean issuerMatches = checkIssuer (cert, issuingCA, 
                                    currentDescription, pathLengths,
                                    issuerPosDescriptions, issuerPosCerts, 
                                    issuerPosMessages, issuerPosCheckList, issuerPosDelayedCheckList);
          if (issuerMatches)
          {
            matchedIssuerCert = potentialIssuingCAs[i];
            maxPathLength = pathLengths[0];

            // Found a potential candidate.  Pass its results on to the caller's lists:
            ByteUtil.appendAll (issuerPosDescriptions, descriptions);
            ByteUtil.appendAll (issuerPosCerts, certificatList);
            ByteUtil.appendAll (issuerPosMessages, messages);
            ByteUtil.appendAll (issuerPosCheckList, checkList);
            // The issuer's date checks are held back until the next round, where that issuer
            // becomes the certificate being described.
            delayedCheckList = issuerPosDelayedCheckList;
            // The first candidate that passes is accepted; the remaining candidates are not tried.
            break;
          }
          else
          {
            Logger.info ("Issuer cert \"" + issuingCA.getSubject().getName() 
                         + "\", SN=0x" + issuingCA.getSerialNumber().toString(16) 
                         + " with matching name does not match. Trying next.");
            ByteUtil.appendAll (issuerPosDescriptions, failedDescriptions);
            ByteUtil.appendAll (issuerPosCerts, failedCertificatList);
            ByteUtil.appendAll (issuerPosMessages, failedMessages);
          }

        } // For all potential issuing CAs...

        // If we're here, either the certificate is good or there was a problem:
        if (null == matchedIssuerCert)
        {
          ByteUtil.appendAll (failedDescriptions, descriptions);
          ByteUtil.appendAll (failedCertificatList, certificatList);
          ByteUtil.appendAll (failedMessages, messages);
          if (null != checkList) checkList.addElement (new CheckEvent (6003));
          return -1;
        }

        Logger.info ("Issuer cert \"" + matchedIssuerCert.getSubject().getName()
                     + "\", SN=0x" + matchedIssuerCert.getSerialNumber().toString(16) 
                     + " matches.");
        firstCert = false;
        cert = matchedIssuerCert;

        // -----------------------------------------------------------------------------
        // Check that the path length has not been exceeded.
        // -----------------------------------------------------------------------------

        if (depth > maxPathLength) 
        {
          String message = MessageCatalog.format (90000104, "10");
          if (null != messages) messages.addElement (message);
          if (null != checkList) checkList.addElement (new CheckEvent (6006));
          return -1;
        }
        depth++;

      } while (true); // Round n ...

    }
    catch (Exception e)
    {
      if (null == testDate) Logger.error ("testDate is null");
      Logger.error (e);
      String errorMessage = MessageCatalog.get (90000105) 
                             + ": " + cert + " " + e.toString();
      messages.addElement (errorMessage);
      Logger.error (errorMessage);
      if (null != checkList) checkList.addElement 
        (new CheckEvent (6007));
      return -1;
    }

  } // end buildAndValidate (10 args)

  //------------------------------------------------------------------------------------------------------------------
  /**
    * This method returns true if the given certificate matches the given issuer certificate.
    */
  private final boolean checkIssuer (BaseCertificate cert, X509Cert issuerCert,
                                     String certDescription,
                                     int pathLengths[],
                                     Vector<String> issuerDescriptions,
                                     Vector<BaseCertificate> issuerCertificatList, 
                                     Vector<String> issuerMessages, 
                                     Vector<CheckEvent> issuerCheckList,
                                     Vector<CheckEvent> issuerDelayedCheckList) 
    throws IOException,
           VerificationException,
           ParseException
  {
    // -----------------------------------------------------------------------------
    // Verify the signed certificate.
    // -----------------------------------------------------------------------------

    if (cert instanceof X509Cert)
    {
      // An AKI that disagrees with the candidate rejects it before the more expensive signature
      // check.
      boolean akiOk = checkAuthorityKeyId ((X509Cert) cert, issuerCert, certDescription, 
                                       issuerDescriptions, issuerCertificatList, 
                                       issuerMessages, 
                                       issuerCheckList);
      if (!akiOk) return false;
    }

    if (cert.isIssuedBy (issuerCert))
    {
      // A certificate that equals its issuer is self-issued; this only changes the message and
      // event code that are recorded.
      boolean selfIssued = cert.equals (issuerCert);
      String[] msgArgs = new String[2];
      msgArgs[0] = certDescription;
      msgArgs[1] = issuerCert.getSubject().getName();

      String messageBase = (selfIssued) 
        ? MessageCatalog.format (61000003, certDescription)
        : MessageCatalog.format (61000002, msgArgs);

      int checkMessage = (selfIssued) 
        ? 27 
        : 20;
      if (null != issuerCheckList) issuerCheckList.addElement (new CheckEvent (checkMessage));

      // Check that the issuer certificate is a CA certificate and get its path length constraint.
      // A negative path length constraint means that it is not a CA certificate.
      int pathLengthConstraint = 0;
      boolean isCa;
      try
      {
        pathLengthConstraint = issuerCert.getPathLengthConstraint();

        if (pathLengths != null && pathLengths.length > 0) 
        {
          pathLengths[0] = pathLengthConstraint;
        }
        // A negative constraint marks the issuer as not a CA, so it fails as a candidate.
        isCa = pathLengthConstraint >= 0;
      }
      catch (InvalidClassException e) 
      {
        issuerMessages.addElement (e.getMessage());
        issuerDescriptions.addElement (cert.toString());
        if (null != issuerCertificatList) issuerCertificatList.addElement (cert);
        if (null != issuerCheckList) issuerCheckList.addElement
          (new CheckEvent (6009));
        return false;
      }
      if (!isCa) 
      {
        issuerMessages.addElement (MessageCatalog.format (90000107, 
                                       "" + issuerCert.getSubject()));
        issuerDescriptions.addElement (cert.toString());
        if (null != issuerCertificatList) issuerCertificatList.addElement (cert);
        if (null != issuerCheckList) issuerCheckList.addElement 
          (new CheckEvent (6010));
        Logger.warn ("CA certificate of " + issuerCert.getSubject().getName()
                     + " does not have the correct basic constraints"
                     + " or KeyUsage for a CA.");
        return false;
      }

      Date certGenerationDate;
      try
      {
        // The issued certificate must have been created while the issuer was valid. For example, a
        // notBefore of 2010 passes for an issuer valid from 2009 until its revocation in 2012.
        certGenerationDate = getGenerationDate (cert);
      }
      catch (ParseException ex)
      {
        issuerMessages.addElement (ex.getMessage());
        issuerDescriptions.addElement (cert.toString());
        if (null != issuerCertificatList) issuerCertificatList.addElement (cert);
        return false;
      }
      if (null != issuerCheckList) issuerCheckList.addElement (new CheckEvent (14));

      // -----------------------------------------------------------------------------
      // Check that the date of the issued certificate is within the validity period.
      // -----------------------------------------------------------------------------
      Date issuerCertNotBefore = issuerCert.getNotBefore();
      Date issuerCertNotAfter  = null;
      try 
      {
        issuerCertNotAfter  = getEffectiveDate (issuerCert);
      } 
      catch (ParseException ex) 
      {
        issuerMessages.addElement ("CA cert invalid: " + ex.getMessage());
        issuerDescriptions.addElement (issuerCert.toString());
        if (null != issuerCertificatList) issuerCertificatList.addElement (issuerCert);
        return false;
      }
      // Date events are skipped when the issuer equals the certificate, so a self-issued
      // certificate does not record its own dates twice.
      if (!selfIssued && null != issuerDelayedCheckList) 
      {
        issuerDelayedCheckList.addElement (new CheckEvent (1, 
                                                           issuerCertNotBefore));
        issuerDelayedCheckList.addElement (new CheckEvent (2, 
                                                           issuerCertNotAfter));
        issuerDelayedCheckList.addElement (new CheckEvent (3, 
                                                           certGenerationDate));
      }
      if (certGenerationDate.after (issuerCertNotAfter) || certGenerationDate.before (issuerCertNotBefore))
      {
        // The issued certificate was generated outside of the validity period of the issuer certificate.
        String msgItem = MessageCatalog.get (61000005) + "'" 
                       + issuerCert.getSubject().getName() + "'";
        String validityArgs[]  = new String [4];
        validityArgs[0] = msgItem;
        validityArgs[1] = "" + issuerCertNotBefore;
        validityArgs[2] = "" + issuerCertNotAfter;
        validityArgs[3] = "" + certGenerationDate;

        issuerMessages.addElement (MessageCatalog.format (90000100, validityArgs));
        issuerDescriptions.addElement (cert.toString());
        if (null != issuerCertificatList) issuerCertificatList.addElement (cert);
        if (null != issuerDelayedCheckList) issuerDelayedCheckList.addElement
          (new CheckEvent (6000));
        return false;
      }
      else
      {
        if (!selfIssued && null != issuerDelayedCheckList) issuerDelayedCheckList.addElement (new CheckEvent (5));
      }

      // -----------------------------------------------------------------------------
      // Log results.
      // -----------------------------------------------------------------------------
      issuerMessages.addElement (messageBase);
      Logger.info (messageBase);
      issuerDescriptions.addElement (cert.toString());
      if (null != issuerCertificatList) issuerCertificatList.addElement (cert);
      return true;
    }
    else 
    {
      // The certificate is not issued by the presumed issuer.
      String[] msgArgs = new String[2];
      msgArgs[0] = certDescription;
      msgArgs[1] = issuerCert.getSubject().getName();

      issuerMessages.addElement (MessageCatalog.format 
        (90000108, msgArgs));
      issuerDescriptions.addElement (cert.toString());
      if (null != issuerCertificatList) issuerCertificatList.addElement (cert);
      if (null != issuerCheckList) issuerCheckList.addElement 
        (new CheckEvent (6011));
      return false;
    }
    
  } // checkIssuer (9 args)

  //------------------------------------------------------------------------------------------------------------------
  /**
    * (Internal) Returns the date on which the given certificate was created.
    *
    * Some certificates may contain an extension with the original date of generation.
    *
    * @param cert A non-null certificate.  
    * @return The date on which the certificate was created.
    */
  private static Date getGenerationDate (BaseCertificate cert)
    throws ParseException
  {
    Date certificateGenerationDate = null;
    Extension[] extensions = cert.getExtensions 
      (new ObjectIdentifier (ObjectIdentifier.CERT_GENERATION_DATE));
    if (null != extensions)
    {
      if (extensions.length != 1)
      {
        // Zero extensions leave the array null and use notBefore instead, so only more than one
        // extension is an error.
        throw new ParseException ("Cert contains several dates of cert generation.", 0);
      }

      certificateGenerationDate = ((GenerationDate) extensions[0]).getDate();
    }
    else
    {
      certificateGenerationDate = cert.getNotBefore();
    }
    return certificateGenerationDate;

  } // getGenerationDate

  //------------------------------------------------------------------------------------------------------------------
  /**
    * (Internal) Returns the end of the effective validity period of the given certificate.
    * This may be earlier than the "Valid To" date.
    *
    * @param cert An X.509 certificate.
    * @return The effective date of the certificate.
    */
  private static Date getEffectiveDate (BaseCertificate cert)
    throws ParseException
  {
    // the effective date is :
    // - the date of revocation of the certificate (if one exists and is earlier) or
    // - notAfter date

    Date effectiveDate = cert.getNotAfter();

    // check if the certificate has been revoked
    Date certificateRevocationDate = cert.getRevocationDate();
    if (null != certificateRevocationDate)
    {
      Integer reasonCode = cert.getRevocationReason();
      Logger.info
        ("The certificate was revoked at " + certificateRevocationDate
         + " with reason code " + reasonCode
         + ". The signatures of the checked certificates"
         + " until the revocation are trustworthy.");
      // Revocation can only shorten validity; a revocation date later than notAfter leaves
      // notAfter in place.
      if (certificateRevocationDate.before (effectiveDate)) 
        effectiveDate = certificateRevocationDate;
    }
    return effectiveDate;

  } // getEffectiveDate

  //------------------------------------------------------------------------------------------------------------------
  /**
    * (Internal) Gives a description of the given certificate.
    * 
    * If a list is provided, the list structure is updated with checkpoint information gleaned from the certificate.
    *   Must be null or a Vector of CheckEvent objects.
    */
  private static String describeCertificate (BaseCertificate cert, Vector<CheckEvent> list)
  {
    String certDescription = "";
    String phase = null;
    if (cert instanceof X509Cert)
    {
      String certName  = ((X509Cert)cert).getSubject().getName();
      certDescription += " " + MessageCatalog.get (90000109) + " '" + certName + "'";
      phase = MessageCatalog.get (61000004);
      if (null != list) list.add 
        (new CheckEvent (1000, certName));
      try 
      {
        // A non-negative path length constraint marks a CA certificate.
        if (0 <= ((X509Cert)cert).getPathLengthConstraint()) 
        {
          phase = MessageCatalog.get (61000005);
        }
      } 
      catch (InvalidClassException e) 
      {
        Logger.error (e);
      }
    }
    else if (cert instanceof AttributeCertificate)
    {
      phase = MessageCatalog.get (61000006);
      if (null != list) list.addElement (new CheckEvent 
          (5003,
           ((AttributeCertificate) cert).getAttributes()));
    }
    // A certificate that is neither X509Cert nor AttributeCertificate leaves phase null, and the
    // description then starts with the text "null".
    certDescription = phase + certDescription + ", SN=0x" + cert.getSerialNumber().toString(16);
    if (null != list) list.addElement (new CheckEvent (12, phase));
    if (null != list) list.addElement (new CheckEvent (13, 
                                                       cert.getSerialNumber().toString(16)));
    return certDescription;

  } // describeCertificate

  //------------------------------------------------------------------------------------------------------------------
  /**
    * (Internal) Returns true if the Authority Key Identifier and Subject Key Identifier attributes in the given 
    * certificates are compatible so that one Distinguished Name links exactly one CA certificate with one issued
    * certificate.
    */
  private final boolean checkAuthorityKeyId (X509Cert cert, X509Cert issuerCert, String certDescription,  
                                       Vector descriptions, Vector certificatList, Vector messages, 
                                       Vector checkList) 
    throws IOException
  {
    // ----------------------------------------------------------------------------------------------------------------
    // check if authorityKeyIdentifier is included
    // ----------------------------------------------------------------------------------------------------------------

    Extension[] extensions = cert.getExtensions 
      (new ObjectIdentifier (ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER));
    if (null != extensions) 
    {
      if (extensions.length != 1)
      {
        // Certificate contains multiple AKI extensions, which is invalid. 
        messages.addElement (MessageCatalog.format (90000101, "auth"));
        descriptions.addElement (cert.toString());
        if (null != certificatList) certificatList.addElement (cert);
        if (null != checkList) checkList.addElement (new CheckEvent (6001));
        return false;
      }

      AuthorityKeyIdentifier certAki = (AuthorityKeyIdentifier) extensions [0];

      // ----------------------------------------------------------------------------------------------------------------
      // check if authorityKeyIdentifier.authorityCertIssuer and authorityKeyIdentifier.authorityCertSerialNumber match the
      // ones in the issuer certificates
      // ----------------------------------------------------------------------------------------------------------------
      
      DistinguishedName authorityCertIssuerDn = certAki.getIssuerDn();
      BigInteger        authorityCertSerialNo  = certAki.getSerialNumber();
      if (null != authorityCertIssuerDn && null != authorityCertSerialNo)
      {
        // The issuer name in the AKI is compared with the candidate's issuer, not its subject,
        // together with the candidate's serial number.
        if (!authorityCertIssuerDn.equals (issuerCert.getIssuer()) ||
            !issuerCert.getSerialNumber().equals (authorityCertSerialNo))
        {
          // The authority key identifier extension does not fit the presumed issuer.
          String[] msgArgs = new String [2];
          msgArgs[0] = certDescription;
          msgArgs[1] = issuerCert.getSubject().getName();

          messages.addElement (MessageCatalog.format (90000110, 
                                                      msgArgs));
          descriptions.addElement (cert.toString());
          if (null != certificatList) certificatList.addElement (cert);
          if (null != checkList) checkList.addElement 
            (new CheckEvent (6008));
          return false;
        } 
      }

      // ----------------------------------------------------------------------------------------------------------------
      // check if authorityKeyIdentifier.keyIdentifier match the ones in the issuer certificates
      // ----------------------------------------------------------------------------------------------------------------
      
      else if (null != certAki.getKeyId())
      {
        extensions = issuerCert.getExtensions 
          (new ObjectIdentifier (ObjectIdentifier.SUBJECT_KEY_IDENTIFIER));
        if (null != extensions) 
        {
          if (extensions.length != 1)
          {
            // Certificate contains multiple SKI extensions, which is invalid. 
            messages.addElement (MessageCatalog.format (90000101, "subject"));
            descriptions.addElement (cert.toString());
            if (null != certificatList) certificatList.addElement (cert);
            if (null != checkList) checkList.addElement 
              (new CheckEvent (6002));
            return false;
          }

          SubjectKeyId issuerCertSki = (SubjectKeyId) extensions [0];
          // If the candidate has no SKI, or the SKI carries no key ID, the candidate is accepted
          // on this check.
          if (null != issuerCertSki.getKeyId())
          {
            if (!ByteUtil.bytesEqual (certAki.getKeyId(), issuerCertSki.getKeyId()))
            {
              // The authority key identifier extension does not fit the presumed issuer.
              String[] msgArgs = new String [2];
              msgArgs[0] = certDescription;
              msgArgs[1] = issuerCert.getSubject().getName();

              messages.addElement (MessageCatalog.format (90000110, 
                                                          msgArgs));
              descriptions.addElement (cert.toString());
              if (null != certificatList) certificatList.addElement (cert);
              if (null != checkList) checkList.addElement 
                (new CheckEvent (6008));
              return false;
            }
          }
        }
      }
    }

    return true;

  } // checkAuthorityKeyId (7 args)

  //------------------------------------------------------------------------------------------------------------------
  /**
    * (Internal) Returns false if the certificate is rejected.
    */
  private final boolean checkNotRejected (X509Cert cert, String certDescription, 
                                    Vector descriptions, Vector certificatList, Vector messages, 
                                    Vector checkList)
    throws ParseException
  {
    if (certStore.isRejected (cert))
    {
      messages.addElement (MessageCatalog.format (90000111, certDescription));
      descriptions.addElement (cert.toString());
      if (null != certificatList) certificatList.addElement (cert);
      if (null != checkList) checkList.addElement (new CheckEvent (5000));
      return false;
    }
    return true;

  } // checkNotRejected (6 args.)

  //------------------------------------------------------------------------------------------------------------------
  /**
    * (Internal) Returns false if the given certificate has name constraints.
    */
  private final boolean checkNameConstraints  (X509Cert cert, String certDescription, 
                                         Vector descriptions, Vector certificatList, Vector messages, 
                                         Vector checkList)
    throws ParseException
  {
    if (null != cert.getNameConstraints())
    {
      messages.addElement (MessageCatalog.format (90000113, 
                                                   certDescription));
      descriptions.addElement (cert.toString());
      if (null != certificatList) certificatList.addElement (cert);
      if (null != checkList) checkList.addElement (new CheckEvent (5001));
      return false;
    }
    return true;

  } // checkNameConstraints (6 args)

  //------------------------------------------------------------------------------------------------------------------
  /**
    * (Internal) Returns false if the given certificate is not qualified.
    */
  private final boolean checkQualified  (X509Cert cert, String certDescription, 
                                         Vector descriptions, Vector certificatList, Vector messages, 
                                         Vector checkList)
    throws ParseException
  {
    if (!cert.isQualified())
    {
      Logger.info ("Certificate is not qualified: " + certDescription);
      messages.addElement (MessageCatalog.get (10020104));
      descriptions.addElement (cert.toString());
      if (null != certificatList) certificatList.addElement (cert);
      if (null != checkList) checkList.addElement (new CheckEvent (1010));
      return false;
    }
    return true;

  } // checkQualified (6 args)

} // class ChainBuilder
