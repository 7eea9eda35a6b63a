package seltato;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Validates signatures, time stamps and evidence records and collects the events, messages and details of each
 * check into a result object.
 */
public class SignatureValidator {

    /**
     * Convenience overload that delegates to the full validate with contentDigest null, crlSource
     * null, qualifiedSigner null, and requireQualified and requireNonRepudiation both false, so
     * revocation data can come only from the OCSP source or the container.
     */
    public static ValidationResult validate(SignUnitBase context, byte[] signature, CmsSignedDataApi container,
            String signatureLabel, byte[] content, DataDigest zip, String documentName, byte[] signatureTimestamp,
            byte[] contentTimestamp, byte[][] evidenceRecords, int evidenceRecordMode, OcspSource ocspSource,
            boolean ocspFailureIsError, boolean allowOnlineOcsp, int signerIndex, String xmlNamespace,
            X509Cert[] externalCertificates, boolean revocationCheckRequired, Long validatorId,
            boolean reportExpiredCACert, boolean checkAlgorithmOfChain, boolean checkAlgorithmValidity,
            Date defaultSigningTime, Connection connection) {
        return validate(context, signature, container, signatureLabel, content, zip, null, documentName,
                signatureTimestamp, contentTimestamp, evidenceRecords, evidenceRecordMode, ocspSource,
                ocspFailureIsError, allowOnlineOcsp, null, signerIndex, xmlNamespace,
                externalCertificates, revocationCheckRequired, validatorId, false, null, false, reportExpiredCACert,
                checkAlgorithmOfChain, checkAlgorithmValidity, defaultSigningTime, connection);
    }

    /**
     * Produces a ValidationResult for the signer at signerIndex. Any Exception thrown during the
     * checks is caught and mapped to a status, and the event log is still assembled afterwards.
     * Time stamp failures, content changes and content-type errors force signatureValid to false,
     * while the cryptographic check can only fill in a value that is still null, so an earlier
     * false is never overturned.
     */
    public static ValidationResult validate(SignUnitBase context, byte[] signature, CmsSignedDataApi container,
            String signatureLabel, byte[] content, DataDigest zip, byte[] contentDigest, String documentName,
            byte[] signatureTimestamp, byte[] contentTimestamp, byte[][] evidenceRecords, int evidenceRecordMode,
            OcspSource ocspSource, boolean ocspFailureIsError, boolean allowOnlineOcsp, CrlSource crlSource,
            int signerIndex, String xmlNamespace, X509Cert[] externalCertificates, boolean revocationCheckRequired,
            Long validatorId, boolean requireQualified, Boolean qualifiedSigner, boolean requireNonRepudiation,
            boolean reportExpiredCACert, boolean checkAlgorithmOfChain, boolean checkAlgorithmValidity,
            Date defaultSigningTime, Connection connection) {
        // Stays -1 when no branch assigns a status, for example with no container, no external
        // content time stamp and a signature that is invalid while revocationCheckRequired is
        // true.
        int status = -1;
        // At most one PDF coverage event, one container event and one OCSP event are kept. Each is
        // wrapped in 14 markers and placed near the head of the final log, and for ocspEvent the
        // last assignment wins.
        ValidationEvent pdfCoverageEvent = null;
        ValidationEvent containerEvent = null;
        // Main log that receives the chain, attribute and revocation blocks during validation,
        // with the other lists merged into it at the end.
        Vector events = new Vector<>();
        ValidationEvent ocspEvent = null;
        Vector signatureEvents = new Vector<>();
        // Stays null unless evidence records are supplied, and a null value means no evidence
        // block is appended to the log.
        Vector evidenceEvents = null;
        // Each of these three lists holds one event vector per time stamp, appended to the log in
        // the order archive, content, signature.
        LinkedList signatureTimestampEvents = new LinkedList<>();
        LinkedList contentTimestampEvents = new LinkedList<>();
        LinkedList archiveTimestampEvents = new LinkedList<>();
        boolean evidenceValidated = false;
        Vector messages = new Vector<>();
        Vector details = new Vector<>();
        String abortReason = null;
        OcspResponse signerOcspResponse = null;
        // Three-valued: null means no comparison of content was made, true means the supplied
        // content differs and then invalidates the signature.
        Boolean contentModified = null;
        boolean notQualifiedError = false;
        ChainCheckResult chainResult = null;
        try {
            Date algorithmCheckDate = null;
            // A null or empty array skips the evidence stage, and algorithmCheckDate then stays
            // null.
            int recordCount = null == evidenceRecords ? 0 : evidenceRecords.length;
            if (recordCount > 0) {
                boolean multipleRecords = recordCount > 1;
                // For three records this logs "Utilizing 3 evidence records", and for one record
                // it logs "Utilizing an evidence record".
                Logger.debug("Utilizing " + (multipleRecords ? recordCount + "" : "an") + " evidence record"
                        + (multipleRecords ? "s" : "") + " for signature verification.");
                evidenceEvents = new Vector<>();
                evidenceEvents.add(new ValidationEvent(2008));
                try {
                    // Each record is parsed from its own byte array. A parse failure jumps to the
                    // catch below, so the whole evidence stage is dropped with one 6028 event.
                    EvidenceRecord[] records = new EvidenceRecord[recordCount];
                    for (int idx = 0; idx < recordCount; idx++) {
                        records[idx] = new EvidenceRecord(new ByteArrayInputStream(evidenceRecords[idx]));
                    }
                    // The raw content is passed only when there is no signature, so records are
                    // validated against the signature bytes when one exists and against the
                    // content otherwise.
                    EvidenceRecordResult[] recordResults = EvidenceRecord.validateAll(records, signature,
                            signerIndex, null, null == signature ? content : null, null, null,
                            context.getCaCertStore(validatorId, connection), evidenceRecordMode, evidenceEvents);
                    // A null result array means the records as a set are not sufficient, and
                    // validation continues without an evidence date.
                    if (null == recordResults) {
                        Logger.warning("Evidence record" + (multipleRecords ? "s are" : " is")
                                + " not sufficient for signature validation.");
                        evidenceEvents.add(new ValidationEvent(6028));
                    } else {
                        // Starts at the current time and only moves earlier. If valid record A has
                        // an archive date earlier than valid record B, A's date wins. When no
                        // valid record has a usable date, the value stays at the current time
                        // instead of null.
                        algorithmCheckDate = new Date();
                        boolean dateFound = false;
                        // Indexes recordResults by recordCount, so it expects one result per
                        // parsed record. A shorter array throws into the catch below.
                        for (int idx = 0; idx < recordCount; idx++) {
                            EvidenceRecordResult recordResult = recordResults[idx];
                            // Invalid records are logged and marked with 6028 individually, and
                            // the remaining valid ones can still supply the date.
                            if (recordResult.isValid()) {
                                Date archiveDate = recordResult.getArchiveTimestampDate();
                                if (null != archiveDate && archiveDate.before(algorithmCheckDate)) {
                                    algorithmCheckDate = archiveDate;
                                    dateFound = true;
                                }
                            } else {
                                Logger.warning("Evidence record could not be validated and will be ignored: "
                                        + recordResult.getErrorMessage());
                                evidenceEvents.add(new ValidationEvent(6028));
                            }
                        }
                        if (dateFound) {
                            // The success event is 4009 when neither a signature nor a container
                            // exists and 4005 otherwise, and it carries the chosen date.
                            boolean noSignature = null == signature && null == container;
                            Logger.info("Evidence record " + (multipleRecords ? "s" : "")
                                    + " validate signature. Setting the algorithm validity check date for the signature to the date of the first archive timestamp: "
                                    + algorithmCheckDate);
                            evidenceEvents.add(new ValidationEvent(noSignature ? 4009 : 4005, algorithmCheckDate));
                            // This flag matters only when no signer certificate is found later,
                            // where it selects status 11 instead of 12.
                            evidenceValidated = true;
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                    Logger.warning("Evidence record(s) could not be validated and will be ignored: " + e.getMessage());
                    evidenceEvents.add(new ValidationEvent(6028));
                }
            }
            X509Cert signerCert = null;
            Boolean signatureValid = null;
            boolean verificationFailed = false;
            byte[] detachedContent = null;
            Date signingTime = defaultSigningTime;
            // Format detection is skipped for a null signature. When several tests match, the
            // if-chain below takes PDF first, then container, then XML, then generic signed data.
            boolean isPdf = null == signature ? false : SignatureFormats.isPdf(signature);
            boolean isContainer = null == signature ? false : SignatureFormats.isContainer(signature);
            boolean isXml = null == signature ? false : SignatureFormats.isXml(signature, null);
            // Updated only in the branch that handles a signature or evidence records. In the
            // branch with no signature and no records it keeps false, even if container is null.
            boolean noContainer = false;
            String failureMessage = "";
            // With neither signature nor evidence records, the first external certificate is taken
            // as signer and the signature counts as valid up front. A non-null empty
            // externalCertificates array throws here and ends as status -2 or a mapped status.
            if (null == signature && null == evidenceRecords) {
                signerCert = externalCertificates == null ? null : externalCertificates[0];
                signatureValid = new Boolean(true);
            } else {
                if (isPdf) {
                    if (null == container) {
                        // A caller-supplied container is reused. Otherwise the signature bytes are
                        // parsed into a PdfDocument so the field checks below can cast to it.
                        container = new PdfDocument(signature);
                    }
                    // only the last signature of a PDF is checked for covering the whole document
                    if (signerIndex + 1 == container.parseContent()) {
                        // Reached only when parseContent reports exactly signerIndex + 1
                        // signatures. For example, signerIndex 1 with two signatures in the file
                        // enters this block.
                        PdfSignature field = ((PdfDocument) container).getSignatureField(signerIndex);
                        boolean coversDocument = field.isWholeDocument();
                        int revisionCount = field.getVersion();
                        if (!coversDocument) {
                            // An uncovered last signature gives 5009 when the field reports more
                            // than one revision and 6050 otherwise.
                            if (revisionCount > 1) {
                                pdfCoverageEvent = new ValidationEvent(5009);
                            } else {
                                pdfCoverageEvent = new ValidationEvent(6050);
                            }
                        }
                    }
                    // For PDF the supplied content is compared against the signature bytes
                    // themselves, not against an extracted part.
                    if (content != null) {
                        // ByteUtil.areEqual returns true on a match, so the negation makes
                        // contentModified true when the supplied content differs.
                        contentModified = new Boolean(!ByteUtil.areEqual(content, signature));
                    }
                } else if (isContainer) {
                    if (null == container) {
                        container = new ContainerSignature(signature);
                    }
                    // An incomplete container is not rejected here. It only produces event 5011,
                    // which ends up near the head of the log.
                    if (!((ContainerSignature) container).isComplete()) {
                        containerEvent = new ValidationEvent(5011);
                    }
                    if (content != null) {
                        contentModified = new Boolean(!ByteUtil.areEqual(content, signature));
                    }
                } else if (isXml) {
                    if (null == container) {
                        // XML is parsed only when no container was supplied, and the namespace
                        // argument is handed to the XmlSignature.
                        XmlDocument xmlDocument = XmlParser.parse(signature);
                        container = new XmlSignature(xmlDocument, xmlNamespace);
                    }
                } else {
                    if (null == container) {
                        // A null signature with no supplied container leaves container null, which
                        // later routes to the branches without a container.
                        container = signature == null ? null : new SignedDataWrapper(signature);
                    }
                    // Only the generic signed-data branch sets detachedContent, so the detached
                    // verification and the later embedded-content comparison use it only for that
                    // format.
                    detachedContent = content;
                }
                if (container != null) {
                    // The signature block opens with 2000, then label, format and profile events,
                    // each added only when present.
                    signatureEvents.add(new ValidationEvent(2000));
                    if (null != signatureLabel) {
                        signatureEvents.add(new ValidationEvent(1006, signatureLabel));
                    }
                    String signatureFormat = container.getSignatureFormat(signerIndex);
                    if (null != signatureFormat) {
                        signatureEvents.add(new ValidationEvent(1014, signatureFormat));
                    }
                    String signatureProfile = container.getSignatureProfile(signerIndex);
                    if (null != signatureProfile) {
                        signatureEvents.add(new ValidationEvent(1019, signatureProfile));
                    }
                }
                if (null != documentName) {
                    signatureEvents.add(new ValidationEvent(1005, documentName));
                }
                noContainer = container == null;
                if (!noContainer) {
                    // A missing signing time falls back to defaultSigningTime and is logged as
                    // 1001 carrying 5002 instead of a date.
                    signingTime = container.getSigningTime(signerIndex);
                    if (null == signingTime) {
                        signingTime = defaultSigningTime;
                        signatureEvents.add(new ValidationEvent(1001, 5002));
                    } else {
                        signatureEvents.add(new ValidationEvent(1001, signingTime));
                    }
                    if (container.hasCommitmentType(signerIndex)) {
                        signatureEvents.add(new ValidationEvent(1025, container.getCommitmentType(signerIndex)));
                    }
                    String signerRole = container.getSignerRole(signerIndex);
                    if (null != signerRole) {
                        signatureEvents.add(new ValidationEvent(1026, signerRole));
                    }
                    String signerLocation = container.getSignerLocation(signerIndex);
                    if (null != signerLocation) {
                        signatureEvents.add(new ValidationEvent(1027, signerLocation));
                    }
                }
                // Records the time of validation, not the signing time.
                signatureEvents.add(new ValidationEvent(1007, new Date()));
                // Every external certificate is added as a signer when a container exists. Without
                // a container, each one only triggers the warning.
                if (null != externalCertificates) {
                    for (int idx = 0; idx < externalCertificates.length; idx++) {
                        if (container == null) {
                            Logger.warning("External signer's certificate ignored as no signature was provided.");
                        } else {
                            container.addSigner(externalCertificates[idx]);
                        }
                    }
                }
                if (container != null) {
                    // Read after the external certificates are added, so a signer supplied that
                    // way can be returned here.
                    signerCert = container.getSignerInfo(signerIndex);
                }
            }
            if (null != container) {
                // Archive time stamps. Each one gets its own event vector, registered before any
                // check, so stamps that fail or cannot be checked still appear in the log.
                EmbeddedTimeStamp[] timestamps = container.getHashIndexAttributes(signerIndex);
                if (null != timestamps) {
                    for (int idx = 0; idx < timestamps.length; idx++) {
                        EmbeddedTimeStamp timestamp = timestamps[idx];
                        Vector tsEvents = new Vector<>();
                        archiveTimestampEvents.add(tsEvents);
                        // Without content the stamp is only marked with 5010 and gets no header
                        // events, and signatureValid is left unchanged.
                        if (null == content) {
                            Logger.warning("Cannot validate the archive time stamp V3 since the signed content is not available.");
                            tsEvents.add(new ValidationEvent(5010));
                        } else {
                            boolean archiveValid;
                            // The hash index is checked first. When it fails, the token is never
                            // verified and the stamp counts as invalid with 6044.
                            if (!container.validateHashIndex(signerIndex, idx)) {
                                archiveValid = false;
                                Logger.warning("The archive time stamp V3 is not valid since its ATSHashIndexV3 is not valid. That means a part of the signature that was present when the archive time stamp was applied has been removed since that time.");
                                tsEvents.add(new ValidationEvent(6044));
                            } else {
                                TimeStampToken token = new TimeStampToken(timestamp);
                                byte[] digest = null;
                                // Rebuilds the bytes that archive stamp idx covers from the
                                // container and the content. The digest stays null, so verify
                                // works from the data.
                                byte[] data = container.generateSignature(idx, content, signerIndex);
                                Vector tsDetails = new Vector<>();
                                archiveValid = token.verify(data, digest, new Date(),
                                        context.getCaCertStore(validatorId, connection), messages, details,
                                        tsDetails, tsEvents, 60L, noContainer, checkAlgorithmValidity);
                            }
                            // A single failing archive stamp forces the overall signature result
                            // to false, and the later cryptographic check cannot reset it.
                            if (!archiveValid) {
                                signatureValid = new Boolean(false);
                            }
                            // The three inserts at index 0 run in reverse, so the vector starts
                            // 2018, then 4010 or 6045, then 14, followed by the events verify
                            // added.
                            tsEvents.insertElementAt(new ValidationEvent(14), 0);
                            tsEvents.insertElementAt(new ValidationEvent(archiveValid ? 4010 : 6045), 0);
                            tsEvents.insertElementAt(new ValidationEvent(2018), 0);
                        }
                    }
                }
            }
            // Content time stamps come from the signer's signed attributes, and the externally
            // supplied contentTimestamp is added last.
            LinkedList contentTimestamps = new LinkedList<>();
            if (null != container) {
                EmbeddedTimeStamp[] timestamps = container.getSignedAttributes(signerIndex);
                if (null != timestamps) {
                    for (EmbeddedTimeStamp timestamp : timestamps) {
                        contentTimestamps.add(new TimeStampToken(timestamp));
                    }
                }
            }
            if (null != contentTimestamp) {
                contentTimestamps.add(new TimeStampToken(new ByteArrayInputStream(contentTimestamp)));
            }
            for (TimeStampToken token : (LinkedList<TimeStampToken>) contentTimestamps) {
                Vector tsEvents = new Vector<>();
                contentTimestampEvents.add(tsEvents);
                // contentDigest is used only when no content is supplied, and the data is either
                // the container's embedded content or the supplied content.
                byte[] digest = null == content ? contentDigest : null;
                byte[] data = null != container && container.hasContent() ? container.getContentByIndex(signerIndex)
                        : content;
                // With neither content nor a digest, the zip source supplies the digest. It is
                // hashed with the token's own algorithm and stored via setCached, so later calls
                // to getCached return it instead of hashing again.
                if (null == content && null == digest && null != zip) {
                    digest = zip.getCached();
                    if (null == digest) {
                        // compute and cache the content digest with the time stamp's hash algorithm
                        AlgorithmIdentifier hashAlgorithm = token.getHashAlgorithm();
                        if (null == hashAlgorithm) {
                            // Thrown out of the whole try block and handled by the outer catch, so
                            // later stages do not run.
                            throw new CryptoException("Content time stamp has no algorithm identifier.");
                        }
                        HashAlgorithm algorithm = DigestFactory.create(hashAlgorithm.getOid());
                        algorithm.update(zip.getData());
                        digest = algorithm.digest();
                        zip.setCached(digest);
                    }
                }
                Vector tsDetails = new Vector<>();
                boolean tsValid = token.verify(data, digest, new Date(),
                        context.getCaCertStore(validatorId, connection), messages, details, tsDetails, tsEvents,
                        60L, noContainer, checkAlgorithmValidity);
                // Without a container, the stamp's signer becomes the certificate checked below.
                // With several stamps, the last one wins.
                if (null == container) {
                    signerCert = token.getSignerCertificate();
                }
                if (!tsValid) {
                    signatureValid = new Boolean(false);
                } else if (null == container) {
                    signingTime = token.getTime();
                }
                // The header is 2019, then 4008 or 6041, then 14, built by inserting in reverse at
                // index 0.
                tsEvents.insertElementAt(new ValidationEvent(14), 0);
                tsEvents.insertElementAt(new ValidationEvent(tsValid ? 4008 : 6041), 0);
                tsEvents.insertElementAt(new ValidationEvent(2019), 0);
            }
            // Signature time stamps are checked only with a container, so an external
            // signatureTimestamp is ignored when container is null.
            LinkedList signatureTimestamps = new LinkedList<>();
            if (null != container) {
                // A parallel list pairs each token with its data in insertion order. Embedded
                // stamps cover the signer's signature value, and the external stamp covers the
                // full signature bytes. removeFirst in the loop relies on this pairing.
                LinkedList timestampedData = new LinkedList<>();
                EmbeddedTimeStamp[] timestamps = container.getUnsignedAttributes(signerIndex);
                if (null != timestamps) {
                    for (EmbeddedTimeStamp timestamp : timestamps) {
                        signatureTimestamps.add(new TimeStampToken(timestamp));
                        timestampedData.add(container.getSignatureValue(signerIndex));
                    }
                }
                if (null != signatureTimestamp) {
                    signatureTimestamps.add(new TimeStampToken(new ByteArrayInputStream(signatureTimestamp)));
                    timestampedData.add(signature);
                }
                for (TimeStampToken token : (LinkedList<TimeStampToken>) signatureTimestamps) {
                    byte[] data = (byte[]) timestampedData.removeFirst();
                    Vector tsEvents = new Vector<>();
                    signatureTimestampEvents.add(tsEvents);
                    byte[] digest = null;
                    Vector tsDetails = new Vector<>();
                    boolean tsValid = token.verify(data, digest, new Date(),
                            context.getCaCertStore(validatorId, connection), messages, details, tsDetails,
                            tsEvents, 60L, noContainer, checkAlgorithmValidity);
                    if (!tsValid) {
                        signatureValid = new Boolean(false);
                    } else {
                        // The last valid signature stamp overrides the container's signing time,
                        // and the chain validation and the OCSP reference date then use that time.
                        signingTime = token.getTime();
                    }
                    tsEvents.insertElementAt(new ValidationEvent(14), 0);
                    tsEvents.insertElementAt(new ValidationEvent(tsValid ? 4002 : 6020), 0);
                    // The header is 2001, then 4002 or 6020, then 14.
                    tsEvents.insertElementAt(new ValidationEvent(2001), 0);
                }
            }
            // Without a signer certificate, the status comes only from the evidence records: 11 or
            // 12.
            if (signerCert != null) {
                Vector chainMessages = new Vector<>();
                Vector chainDetails = new Vector<>();
                Vector chainEvents = new Vector<>();
                // The chain output goes into separate vectors and is merged into messages, details
                // and events only after the signature check.
                chainResult = checkSignerCertificate(signerCert, container, signerIndex, context, reportExpiredCACert,
                        checkAlgorithmOfChain, requireQualified, qualifiedSigner, requireNonRepudiation, signingTime,
                        validatorId, chainMessages, chainDetails, chainEvents, connection);
                // retry without the qualified signer flag if the chain could not be validated
                if (chainResult.getChainStatus() == 0 && context.isRetryEnabled() && context.isRetryAllowed()) {
                    // The retry reuses the same message, detail and event vectors, so output from
                    // the first attempt stays in front of the retry's output.
                    chainResult = checkSignerCertificate(signerCert, container, signerIndex, context,
                            reportExpiredCACert, checkAlgorithmOfChain, requireQualified, requireNonRepudiation,
                            signingTime, validatorId, chainMessages, chainDetails, chainEvents, connection);
                }
                // Cryptographic verification needs signature bytes. In the no-signature path,
                // signatureValid keeps its earlier value.
                if (null != signature) {
                    if (chainResult.isAlgorithmCheckExempt()) {
                        checkAlgorithmValidity = false;
                    }
                    // Algorithm checks run only when enabled and when the signer certificate or
                    // the chain is qualified. For example, enabled plus a qualified chain with an
                    // unqualified certificate gives true. The non-short-circuit & evaluates both
                    // sides.
                    boolean checkAlgorithms = checkAlgorithmValidity
                            & (signerCert.isQualified() || chainResult.isQualified());
                    // When checks are off, the catalog text 10270006 is inserted into the debug
                    // sentence twice.
                    String negation = checkAlgorithms ? "" : MessageCatalog.get(10270006) + " ";
                    Logger.debug(MessageCatalog.get(13000086) + negation + MessageCatalog.get(13000087) + negation
                            + MessageCatalog.get(13000088));
                    try {
                        HashAlgorithm algorithm = null;
                        // A failure to read the digest algorithm is only logged. The algorithm
                        // stays null and event 1015 is then omitted.
                        try {
                            algorithm = container.getDigestAlgorithm(signerIndex);
                        } catch (Exception e) {
                            Logger.warning("unable to get signing algorithm: " + e.getMessage());
                        }
                        // Embedded content is verified by the container itself. Otherwise detached
                        // verification is done through SignedDataWrapper. Event 32 records the
                        // format in both paths, differing only for generic signed data (31
                        // embedded, 30 detached).
                        if (container.hasContent()) {
                            if (isPdf) {
                                signatureEvents.add(new ValidationEvent(32, 34));
                            } else if (isContainer) {
                                signatureEvents.add(new ValidationEvent(32, 37));
                            } else if (isXml) {
                                signatureEvents.add(new ValidationEvent(32, 36));
                            } else {
                                signatureEvents.add(new ValidationEvent(32, 31));
                            }
                            // getSeqSize is used here as the embedded content, and its length goes
                            // into event 1008, with -1 when it returns null.
                            byte[] embeddedContent = container.getSeqSize();
                            signatureEvents.add(new ValidationEvent(1008,
                                    Integer.toString(null == embeddedContent ? -1 : embeddedContent.length)));
                            if (algorithm != null) {
                                signatureEvents.add(new ValidationEvent(1015, algorithm.getName()));
                            }
                            // Passes the evidence-derived algorithmCheckDate, which is null when
                            // no evidence records were supplied.
                            boolean verified = container.verifySignatureAt(signerIndex, algorithmCheckDate,
                                    context.getCaCertStore(validatorId, connection), checkAlgorithms, false,
                                    signatureEvents);
                            // The result is kept only when no earlier time stamp check has already
                            // decided signatureValid.
                            if (null == signatureValid) {
                                signatureValid = new Boolean(verified);
                            }
                        } else {
                            if (isPdf) {
                                signatureEvents.add(new ValidationEvent(32, 34));
                            } else if (isContainer) {
                                signatureEvents.add(new ValidationEvent(32, 37));
                            } else if (isXml) {
                                signatureEvents.add(new ValidationEvent(32, 36));
                            } else {
                                signatureEvents.add(new ValidationEvent(32, 30));
                            }
                            if (null != detachedContent) {
                                signatureEvents.add(new ValidationEvent(1008, Integer.toString(detachedContent.length)));
                            }
                            if (algorithm != null) {
                                signatureEvents.add(new ValidationEvent(1015, algorithm.getName()));
                            }
                            // Detached content, zip and contentDigest are all passed so the
                            // wrapper can hash whichever one is available.
                            boolean verified = ((SignedDataWrapper) container).verifySignature(signerIndex, detachedContent,
                                    zip, contentDigest, null, algorithmCheckDate, checkAlgorithms, signatureEvents);
                            if (null == signatureValid) {
                                signatureValid = new Boolean(verified);
                            }
                        }
                    } catch (VerificationFailedException e) {
                        signatureValid = new Boolean(false);
                        verificationFailed = true;
                        failureMessage = e.getMessage();
                    }
                }
                // Builds one summary message naming the signer's common name, with the failure
                // text appended only when the signature is not valid.
                boolean signatureOk = signatureValid == null ? false : signatureValid.booleanValue();
                String prefix = signatureOk ? MessageCatalog.get(90000076) : MessageCatalog.get(10270002);
                messages.add(prefix + MessageCatalog.get(10050010) + signerCert.getSubject().getCommonName()
                        + MessageCatalog.get(10050011) + (signatureOk ? "" : " " + failureMessage));
                if (null != signature) {
                    details.add(container);
                    try {
                        // A content-type error invalidates the signature even after a successful
                        // cryptographic check and is logged as 6040.
                        container.checkContentType();
                    } catch (Exception e) {
                        signatureValid = new Boolean(false);
                        messages.add(MessageCatalog.get(60006040) + " " + e.getMessage());
                        signatureEvents.add(new ValidationEvent(6040, e.getMessage()));
                    }
                    // Only generic signed data sets detachedContent, so this compares supplied
                    // content with embedded content in that case and overrides any earlier
                    // comparison.
                    if (container.hasContent() && detachedContent != null && !isPdf) {
                        contentModified = new Boolean(!ByteUtil.areEqual(detachedContent, container.getSeqSize()));
                    }
                    if (null != contentModified) {
                        // A detected modification forces the signature invalid, which later
                        // selects status -4.
                        if (contentModified) {
                            signatureValid = new Boolean(false);
                        }
                        messages.add(MessageCatalog.get(10270005) + " "
                                + (contentModified.booleanValue() ? MessageCatalog.get(10270006) : "") + " "
                                + MessageCatalog.get(10270007));
                        signatureEvents.add(new ValidationEvent(contentModified.booleanValue() ? 6021 : 35));
                        details.add("Signed document of " + content.length + " bytes length.");
                    }
                }
                // Copies optional PDF signature dictionary entries into events. SubFilter is
                // decoded as UTF-8 and the text entries as ISO-8859-1.
                if (container != null && isPdf) {
                    PdfSignature field = ((PdfDocument) container).getSignatureField(signerIndex);
                    if (field.containsKey("SubFilter")) {
                        signatureEvents.add(new ValidationEvent(1024, field.getEntryText("SubFilter", "UTF-8")));
                    }
                    if (field.containsKey("Name")) {
                        signatureEvents.add(new ValidationEvent(1020, field.getEntryText("Name", "ISO-8859-1")));
                    }
                    if (field.containsKey("Reason")) {
                        signatureEvents.add(new ValidationEvent(1022, field.getEntryText("Reason", "ISO-8859-1")));
                    }
                    if (field.containsKey("Notarization")) {
                        signatureEvents.add(new ValidationEvent(1023, field.getEntryText("Notarization", "ISO-8859-1")));
                    }
                    if (field.containsKey("ContactInfo")) {
                        signatureEvents.add(new ValidationEvent(1021, field.getEntryText("ContactInfo", "ISO-8859-1")));
                    }
                    if (field.containsKey("Location")) {
                        signatureEvents.add(new ValidationEvent(1028, field.getEntryText("Location", "ISO-8859-1")));
                    }
                }
                // revocationOk starts true only for chain status 1 together with valid key usage.
                // The revocation checks below can only clear it, never set it.
                boolean revocationOk = chainResult.getChainStatus() == 1 && chainResult.isKeyUsageValid();
                // The chain output is merged here, after the signature messages, so the log shows
                // the chain before the attribute and revocation blocks.
                messages.addAll(chainMessages);
                details.addAll(chainDetails);
                events.addAll(chainEvents);
                boolean attributeCertRevoked = false;
                // Each attribute certificate gets 2003, a chain validation that clears
                // revocationOk unless it returns 1, and its own revocation block.
                if (null != container) {
                    Enumeration attributeCerts = container.getCounterSignatures(signerCert, signerIndex);
                    while (null != attributeCerts && attributeCerts.hasMoreElements()) {
                        events.add(new ValidationEvent(2003));
                        AttributeCertificate attributeCert = (AttributeCertificate) attributeCerts.nextElement();
                        Vector attrChain = new Vector<>();
                        if (context.getCaCertStore(validatorId, connection).validateChain(
                                attributeCert, signingTime, messages, details, attrChain, events,
                                reportExpiredCACert, checkAlgorithmOfChain, requireQualified) != 1) {
                            revocationOk = false;
                        }
                        // Captured after the chain events of this certificate, so its revocation
                        // block lands directly after them.
                        int insertPos = events.size();
                        Vector attrOcspEvents = new Vector<>();
                        boolean ocspChecked = false;
                        if (null != ocspSource || null != crlSource) {
                            if (attrChain.isEmpty()) {
                                Logger.warning("No CA cert is known for the attribute certificate -> no OCSP request possible");
                            } else {
                                // Pairs each chain entry with the next one as issuer, so the last
                                // entry is never checked. A single-entry chain runs no iteration
                                // and falls through to the 5006 marker.
                                for (int j = 0; j < attrChain.size() - 1; j++) {
                                    byte[] ocspResponseData = null;
                                    ChainCertificate cert = (ChainCertificate) attrChain.get(j);
                                    X509Cert issuer = (X509Cert) attrChain.get(j + 1);
                                    byte[] encodedCert = cert.getEncoded();
                                    if (null != ocspSource) {
                                        ocspResponseData = ocspSource.getResponse(encodedCert);
                                    }
                                    if (null == ocspResponseData) {
                                        // When the OCSP source has no response, bytes from
                                        // container.computeDigest for this certificate are tried
                                        // as OCSP response data.
                                        ocspResponseData = container.computeDigest(encodedCert, signerIndex);
                                    }
                                    RevocationInfo revocation = null;
                                    if (null != crlSource) {
                                        revocation = crlSource.getRevocationInfo(encodedCert);
                                    }
                                    Vector certOcspEvents = new Vector<>();
                                    // OCSP data takes precedence, and the CRL result is used only
                                    // when no OCSP data was obtained.
                                    if (null != ocspResponseData) {
                                        certOcspEvents.add(new ValidationEvent(2016));
                                        ocspChecked = true;
                                        OcspChecker ocspClient = context.createOcspRequest(connection);
                                        OcspResponse ocspResponse = new OcspResponse(ocspResponseData);
                                        ocspResponse.setReferenceDate(signingTime);
                                        ocspResponse.setEventLog(certOcspEvents);
                                        byte[] requestData = null;
                                        try {
                                            ocspClient.verifyResponse(cert, issuer, ocspResponse.getResponseData(),
                                                    ocspResponse, context.getCaCertStore(validatorId, connection),
                                                    requestData, allowOnlineOcsp);
                                            // The second event of this certificate's log, after
                                            // 2016, becomes ocspEvent. An outdated response
                                            // replaces it with 5005.
                                            ocspEvent = certOcspEvents.size() > 1
                                                    ? (ValidationEvent) certOcspEvents.get(1) : null;
                                            if (ocspResponse.isOutdated()) {
                                                ocspEvent = new ValidationEvent(5005);
                                            }
                                        } catch (Exception e) {
                                            // Error code 308 marks the attribute certificate as
                                            // revoked. Any other failure counts as revoked only
                                            // when ocspFailureIsError is true.
                                            if (e instanceof CryptoException
                                                    && ((CryptoException) e).getCode() == 308) {
                                                Logger.warning("Attribute certificate is not valid: " + e.getMessage());
                                                attributeCertRevoked = true;
                                            } else {
                                                Logger.warning("The OCSP response for an attribute certificate cannot be evaluated: "
                                                        + e.getMessage());
                                                Logger.logException(e);
                                                attributeCertRevoked |= ocspFailureIsError;
                                            }
                                            // On failure, the last event the OCSP check logged
                                            // becomes the head event, or null if nothing was
                                            // logged.
                                            ocspEvent = certOcspEvents.size() > 0
                                                    ? (ValidationEvent) certOcspEvents.lastElement() : null;
                                        }
                                        Vector ocspMessages = ocspResponse.getMessages();
                                        if (null != ocspMessages) {
                                            messages.addAll(ocspMessages);
                                        }
                                    } else if (null != revocation) {
                                        // A CRL entry counts as revoked exactly when it carries a
                                        // revocation date, and the result is logged as 6026 or
                                        // 4004 with the description.
                                        boolean revoked = revocation.getRevocationDate() != null;
                                        attributeCertRevoked |= revoked;
                                        certOcspEvents.add(new ValidationEvent(2017));
                                        ocspEvent = new ValidationEvent(revoked ? 6026 : 4004,
                                                revocation.getDescription());
                                        certOcspEvents.add(ocspEvent);
                                        ocspChecked = true;
                                    }
                                    ByteUtil.appendAll(certOcspEvents, attrOcspEvents);
                                    // Once any attribute certificate is revoked, revocationOk
                                    // stays false for the rest of the method.
                                    revocationOk &= !attributeCertRevoked;
                                }
                            }
                        }
                        // Without any OCSP or CRL result, the block still shows 2016 followed by
                        // 5006, and 5006 becomes the head OCSP event.
                        if (!ocspChecked) {
                            attrOcspEvents.add(new ValidationEvent(2016));
                            ocspEvent = new ValidationEvent(5006);
                            attrOcspEvents.add(ocspEvent);
                        }
                        ByteUtil.insertAll(attrOcspEvents, events, insertPos);
                    }
                }
                // Signer revocation follows the same OCSP-before-CRL scheme, with one difference:
                // only position 0, the signer itself, sets ocspEvent, signerOcspChecked and the
                // returned signerOcspResponse. Issuers are still checked and logged with 2020.
                int insertPos = events.size();
                Vector ocspEvents = new Vector<>();
                boolean signerOcspChecked = false;
                boolean signerRevoked = false;
                if (null != ocspSource || null != crlSource) {
                    ChainCertificate[] chain = chainResult.getChain();
                    if (chain == null) {
                        Logger.warning("No CA cert is known for the certificate -> no OCSP request possible");
                    } else {
                        for (int j = 0; j < chain.length - 1; j++) {
                            byte[] ocspResponseData = null;
                            ChainCertificate cert = chain[j];
                            X509Cert issuer = (X509Cert) chain[j + 1];
                            byte[] encodedCert = cert.getEncoded();
                            if (null != ocspSource) {
                                ocspResponseData = ocspSource.getResponse(encodedCert);
                            }
                            // Unlike the attribute path, the fallback to the container's bytes is
                            // skipped when there is no container.
                            if (null == ocspResponseData && null != container) {
                                ocspResponseData = container.computeDigest(encodedCert, signerIndex);
                            }
                            RevocationInfo revocation = null;
                            if (null != crlSource) {
                                revocation = crlSource.getRevocationInfo(encodedCert);
                            }
                            Vector certOcspEvents = new Vector<>();
                            if (null != ocspResponseData) {
                                certOcspEvents.add(new ValidationEvent(j == 0 ? 2005 : 2020));
                                OcspChecker ocspClient = context.createOcspRequest(connection);
                                OcspResponse ocspResponse = new OcspResponse(ocspResponseData);
                                // Stored before verification, so the result carries the signer's
                                // response even when evaluating it throws.
                                if (j == 0) {
                                    signerOcspResponse = ocspResponse;
                                    signerOcspChecked = true;
                                }
                                ocspResponse.setReferenceDate(signingTime);
                                ocspResponse.setEventLog(certOcspEvents);
                                byte[] requestData = null;
                                try {
                                    ocspClient.verifyResponse(cert, issuer, ocspResponse.getResponseData(), ocspResponse,
                                            context.getCaCertStore(validatorId, connection), requestData,
                                            allowOnlineOcsp);
                                    if (j == 0) {
                                        ocspEvent = certOcspEvents.size() > 1
                                                ? (ValidationEvent) certOcspEvents.get(1) : null;
                                        if (ocspResponse.isOutdated()) {
                                            ocspEvent = new ValidationEvent(5005);
                                        }
                                    }
                                } catch (Exception e) {
                                    if (e instanceof CryptoException
                                            && ((CryptoException) e).getCode() == 308) {
                                        Logger.warning("Certificate is not valid: " + e.getMessage());
                                        signerRevoked = true;
                                    } else {
                                        Logger.warning("The OCSP response cannot be evaluated: " + e.getMessage());
                                        Logger.logException(e);
                                        // A response that cannot be evaluated counts as revoked
                                        // only when ocspFailureIsError is true. A code 308 error
                                        // always counts as revoked.
                                        signerRevoked |= ocspFailureIsError;
                                    }
                                    if (j == 0) {
                                        ocspEvent = certOcspEvents.size() > 0
                                                ? (ValidationEvent) certOcspEvents.lastElement() : null;
                                    }
                                }
                                Vector ocspMessages = ocspResponse.getMessages();
                                if (null != ocspMessages) {
                                    messages.addAll(ocspMessages);
                                }
                            } else if (null != revocation) {
                                boolean revoked = revocation.getRevocationDate() != null;
                                signerRevoked |= revoked;
                                certOcspEvents.add(new ValidationEvent(2007));
                                certOcspEvents.add(new ValidationEvent(revoked ? 6026 : 4004,
                                        revocation.getDescription()));
                                if (j == 0) {
                                    signerOcspChecked = true;
                                    ocspEvent = (ValidationEvent) certOcspEvents.lastElement();
                                }
                            }
                            ByteUtil.appendAll(certOcspEvents, ocspEvents);
                            // A revoked issuer in the chain clears revocationOk just as a revoked
                            // signer does.
                            revocationOk &= !signerRevoked;
                        }
                    }
                }
                // When the signer itself got no OCSP or CRL result, 2005 followed by 5006 is
                // recorded, even if an issuer was checked.
                if (!signerOcspChecked) {
                    ocspEvents.add(new ValidationEvent(2005));
                    ocspEvent = new ValidationEvent(5006);
                    ocspEvents.add(ocspEvent);
                }
                // Placed after the attribute certificate blocks and after the chain events.
                ByteUtil.insertAll(ocspEvents, events, insertPos);
                // The certificate block opens with 2004 and the formatted subject, followed by
                // optional pseudonym, organization, unit, serial and issuer events, and is
                // inserted at the front of the log below.
                Vector certEvents = new Vector<>();
                certEvents.add(new ValidationEvent(2004));
                certEvents.add(new ValidationEvent(1000, signerCert.getSubject().format(false)));
                if (signerCert.isPseudonym()) {
                    certEvents.add(new ValidationEvent(5007));
                }
                String organization = signerCert.getSubject().getOrganization();
                if (null != organization) {
                    certEvents.add(new ValidationEvent(1016, organization));
                }
                String organizationalUnit = signerCert.getSubject().getOrganizationalUnit();
                if (null != organizationalUnit) {
                    certEvents.add(new ValidationEvent(1017, organizationalUnit));
                }
                String serialNumber = signerCert.getSerialNumberText();
                if (null != serialNumber) {
                    certEvents.add(new ValidationEvent(1012, serialNumber));
                }
                String issuerText = signerCert.getIssuerText();
                if (null != issuerText) {
                    certEvents.add(new ValidationEvent(1018, issuerText));
                }
                // Missing key usage is logged here but takes no direct part in the status. It
                // affects the status only through revocationOk.
                if (!chainResult.isKeyUsageValid()) {
                    Logger.error("Certificate of the signer does not have the required key usage bits for signature creation.");
                    certEvents.add(new ValidationEvent(6031));
                }
                // The level is shown only after successful revocation checks, using catalog text
                // 10100000 + level. Level 1 gives text 10100001 and a qualified signer, while the
                // test-certificate level 8 gives not qualified.
                if (revocationOk && null != chainResult.getQualificationLevel()) {
                    int level = chainResult.getQualificationLevel();
                    String levelText = MessageCatalog.get(10100000 + level);
                    certEvents.add(new ValidationEvent(1002, levelText));
                    qualifiedSigner = new Boolean(level <= 1);
                }
                // qualifiedSigner may also come from the caller unchanged. A known non-qualified
                // signer adds 1010 and, when qualification is required, later replaces the result
                // event with 6030.
                if (null != qualifiedSigner && !qualifiedSigner) {
                    certEvents.add(new ValidationEvent(1010));
                    if (requireQualified) {
                        notQualifiedError = true;
                    }
                }
                boolean modified = false;
                if (null != container) {
                    // A non-null empty array yields 5008, and each entry becomes a 5003 event.
                    String[] warnings = container.getSignerAttributes(signerIndex);
                    if (null != warnings) {
                        if (warnings.length < 1) {
                            certEvents.add(new ValidationEvent(5008));
                        }
                        for (int j = 0; j < warnings.length; j++) {
                            certEvents.add(new ValidationEvent(5003, warnings[j]));
                        }
                    }
                    ByteUtil.insertAll(certEvents, events, 0);
                    if (null != contentModified) {
                        modified = contentModified;
                    }
                    // First matching rule wins. A revoked signer or attribute certificate with a
                    // valid signature gives 7. Valid with clean revocation gives 1. Valid with an
                    // optional revocation check gives 3. Otherwise a modification gives -4, a
                    // failed verification 10, and anything else 2.
                    boolean valid = signatureValid == null ? false : signatureValid.booleanValue();
                    if (valid && (signerRevoked || attributeCertRevoked)) {
                        status = 7;
                    } else if (valid && revocationOk) {
                        status = 1;
                    } else if (valid && !revocationCheckRequired) {
                        status = 3;
                    } else if (modified) {
                        status = -4;
                    } else if (verificationFailed) {
                        status = 10;
                    } else {
                        status = 2;
                    }
                } else {
                    // Without a container, an external content stamp decides the result alone: 13
                    // or 14. Otherwise valid plus clean revocation gives 4, valid with an optional
                    // check gives 5, and any other case leaves -1.
                    ByteUtil.insertAll(certEvents, events, 0);
                    boolean valid = signatureValid == null ? false : signatureValid.booleanValue();
                    if (null != contentTimestamp) {
                        status = valid ? 13 : 14;
                    } else if (valid && revocationOk) {
                        status = 4;
                    } else if (valid && !revocationCheckRequired) {
                        status = 5;
                    }
                }
            } else if (evidenceValidated) {
                status = 11;
            } else {
                status = 12;
            }
        } catch (Exception e) {
            Logger.logException(e);
            if (e instanceof AbortException) {
                abortReason = ((AbortException) e).getReason();
                status = -8;
            } else if (e instanceof StatusException) {
                status = ((StatusException) e).getStatus();
            } else {
                status = -2;
            }
        }
        if (null != events) {
            // The evidence block goes to the end of the current log after a 14 separator, before
            // the time stamp blocks are added.
            if (null != evidenceEvents) {
                events.add(new ValidationEvent(14));
                ByteUtil.appendAll(evidenceEvents, events);
            }
            // Signature events move to the front here, ahead of the certificate block already
            // placed at index 0.
            ByteUtil.insertAll(signatureEvents, events, 0);
            // Each single event is inserted as 14, event, 14 at the front. The container event
            // goes last, so it ends up above the PDF coverage event, which sits above the OCSP
            // event.
            if (null != ocspEvent) {
                events.insertElementAt(new ValidationEvent(14), 0);
                events.insertElementAt(ocspEvent, 0);
                events.insertElementAt(new ValidationEvent(14), 0);
            }
            if (null != pdfCoverageEvent) {
                events.insertElementAt(new ValidationEvent(14), 0);
                events.insertElementAt(pdfCoverageEvent, 0);
                events.insertElementAt(new ValidationEvent(14), 0);
            }
            if (null != containerEvent) {
                events.insertElementAt(new ValidationEvent(14), 0);
                events.insertElementAt(containerEvent, 0);
                events.insertElementAt(new ValidationEvent(14), 0);
            }
            events.insertElementAt(new ValidationEvent(2006), 0);
            // summary event derived from the status
            int resultCode = 6017;
            switch (status) {
                case -8:
                    resultCode = 6027;
                    break;
                case 1:
                    resultCode = 4001;
                    break;
                case 4:
                    resultCode = 4003;
                    break;
                case 3:
                case 5:
                    resultCode = 6022;
                    break;
                case 7:
                    resultCode = 6025;
                    break;
                case 10:
                    resultCode = 6027;
                    break;
                case 11:
                    resultCode = 4007;
                    break;
                case 12:
                    resultCode = 6038;
                    break;
                case 13:
                    resultCode = 4008;
                    break;
                case 14:
                    resultCode = 6041;
                    break;
                default:
                    break;
            }
            // A qualification failure overrides the status mapping, and a missing non-repudiation
            // bit, checked afterwards, overrides both.
            if (notQualifiedError) {
                resultCode = 6030;
            }
            if (null != chainResult && chainResult.isNonRepudiationMissing()) {
                resultCode = 6032;
            }
            // Index 1 places the result event directly after 2006, which was inserted at index 0
            // just before. The 3000 added last shifts both down, so the head of the log reads 3000,
            // 2006, the result event, and then the container, PDF and OCSP blocks.
            events.insertElementAt(new ValidationEvent(resultCode), 1);
            // The time stamp blocks are appended after the evidence block in the order archive,
            // content, signature, then closed with 14 and 1009.
            for (Vector tsEvents : (LinkedList<Vector>) archiveTimestampEvents) {
                events.addAll(tsEvents);
            }
            for (Vector tsEvents : (LinkedList<Vector>) contentTimestampEvents) {
                events.addAll(tsEvents);
            }
            for (Vector tsEvents : (LinkedList<Vector>) signatureTimestampEvents) {
                events.addAll(tsEvents);
            }
            events.add(new ValidationEvent(14));
            events.add(new ValidationEvent(1009));
            events.insertElementAt(new ValidationEvent(3000), 0);
        }
        // null when the signer chain was never checked, for example without a signer certificate
        // or after an early exception.
        Integer qualificationLevel = chainResult == null ? null : chainResult.getQualificationLevel();
        return new ValidationResult(status, messages, details, events, signerOcspResponse, qualificationLevel,
                abortReason);
    }

    /**
     * Used for the retry and passes qualifiedSigner as null to the full check.
     */
    private static ChainCheckResult checkSignerCertificate(X509Cert cert, CmsSignedDataApi container, int signerIndex,
            SignUnitBase context, boolean reportExpiredCACert, boolean checkAlgorithmOfChain,
            boolean requireQualified, boolean requireNonRepudiation, Date signingTime, Long validatorId,
            Vector<String> messages, Vector<Object> details, Vector<ValidationEvent> events, Connection connection)
            throws CryptoException, ParseException {
        return checkSignerCertificate(cert, container, signerIndex, context, reportExpiredCACert, checkAlgorithmOfChain,
                requireQualified, null, requireNonRepudiation, signingTime, validatorId, messages, details, events,
                connection);
    }

    /**
     * Returns key usage, non-repudiation, chain status, qualification and the chain array for one
     * signer certificate, appending 2002 first when an event list is given. Errors from the chain
     * builder propagate to the caller.
     */
    private static ChainCheckResult checkSignerCertificate(X509Cert cert, CmsSignedDataApi container, int signerIndex,
            SignUnitBase context, boolean reportExpiredCACert, boolean checkAlgorithmOfChain,
            boolean requireQualified, Boolean qualifiedSigner, boolean requireNonRepudiation, Date signingTime,
            Long validatorId, Vector<String> messages, Vector<Object> details, Vector<ValidationEvent> events,
            Connection connection) throws CryptoException, ParseException {
        if (null != events) {
            events.add(new ValidationEvent(2002));
        }
        boolean keyUsageOk = true;
        // Starts at requireNonRepudiation and is cleared only by a single keyUsage extension that
        // has the non-repudiation bit. Without any keyUsage extension, it stays as requested and
        // keyUsageOk stays true.
        boolean nonRepudiationMissing = requireNonRepudiation;
        Extension[] extensions = cert.getExtensions(new ObjectIdentifier(ObjectIdentifier.KEY_USAGE));
        if (extensions != null) {
            // Any count other than one, including an empty array, marks key usage invalid and
            // leaves nonRepudiationMissing unchanged.
            if (1 != extensions.length) {
                Logger.error("Certificate of the signer contains several keyUsage extensions.");
                keyUsageOk = false;
            } else {
                KeyUsageExtension keyUsage = (KeyUsageExtension) extensions[0];
                // Either digitalSignature or nonRepudiation is enough for a valid key usage.
                keyUsageOk = keyUsage.hasDigitalSignature() || keyUsage.hasNonRepudiation();
                nonRepudiationMissing &= !keyUsage.hasNonRepudiation();
            }
        }
        Vector chain = new Vector<>();
        ChainBuilder validator = context.getCaCertStore(validatorId, connection);
        // A missing builder aborts with CryptoException, which validate maps through its outer
        // catch.
        if (null == validator) {
            throw new CryptoException("cert chain validator is null");
        }
        if (null != container) {
            // Certificates carried for this signer in the container are handed to the builder
            // before the chain is built.
            validator.addCertificates(container.getSignerInfos(signerIndex));
        }
        // Fills chain with the built path. The returned status is compared against 1 for success
        // and 0 for the retry.
        int chainStatus = validator.buildAndValidate(cert, signingTime, messages, details, chain, (Vector) events,
                reportExpiredCACert, checkAlgorithmOfChain, requireQualified, qualifiedSigner);
        ChainCertificate[] chainCerts = (ChainCertificate[]) chain.toArray(new ChainCertificate[chain.size()]);
        boolean qualified = false;
        boolean algorithmCheckExempt = false;
        Integer level = null;
        if (!cert.isTestCertificate()) {
            // the first chain certificate found in the trust list determines the qualification level
            for (int idx = 0; idx < chainCerts.length - 1; idx++) {
                ChainCertificate chainCert = chainCerts[idx];
                TrustListKey key = new TrustListKey(chainCert.getKeyId(), null);
                level = validator.getCertStore().getQualificationLevel(key);
                if (null != level) {
                    qualified = QualificationLevels.isQualified(level.intValue());
                    algorithmCheckExempt = QualificationLevels.isAlgorithmCheckExempt(level.intValue());
                    break;
                }
            }
        } else {
            // A test certificate skips the trust list and gets level 8, with qualified and
            // algorithmCheckExempt left false.
            Logger.warning("Signature certificate seems to be a Medisign TEST certificate.");
            level = new Integer(8);
        }
        // chainCerts comes from toArray and is never null, though it may be empty. level stays
        // null when no entry was found in the trust list.
        return new ChainCheckResult(keyUsageOk, nonRepudiationMissing, chainStatus, qualified, algorithmCheckExempt,
                chainCerts, level);
    }
}
