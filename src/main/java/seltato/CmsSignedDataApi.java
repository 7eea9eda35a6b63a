package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A signature container with one or more signers, read through the index of the signer: a CMS SignedData
 * ({@link SignedDataWrapper}) or another container the validator reads the same way.
 */
public interface CmsSignedDataApi
{
    /** Adds a signer's certificate given from outside the container. */
    void addSigner(X509Cert signer) throws ParseException;

    /**
     * @param encodedCert the encoding of a certificate
     * @param idx the index of the signer
     * @return the OCSP response the container holds for the certificate, or null
     */
    byte[] computeDigest(byte[] encodedCert, int idx) throws ParseException;

    /** @return the signer's certificate, or null if the container lacks it */
    X509Cert getSignerInfo(int idx) throws ParseException;

    /** @return a new engine of the signer's digest algorithm */
    HashAlgorithm getDigestAlgorithm(int idx) throws ParseException;

    /** @return the dates from which the signer's algorithms are no longer suitable */
    ExpirationDates getSignerCertificate(int idx) throws ParseException;

    /** @return the number of signers */
    int parseContent() throws ParseException;

    /** @return the signing time the signer claims, or null */
    Date getSigningTime(int idx) throws ParseException;

    /** @return the name of the issuer of the signer's certificate */
    String getIssuerName(int idx) throws ParseException;

    /** @return the signer's name */
    String getSubjectName(int idx) throws ParseException;

    /** @return the name of the signer's digest algorithm */
    String getHashAlgorithmName(int idx) throws ParseException;

    /** @return the names and usages the signer's certificates state, or null */
    String[] getSignerAttributes(int idx);

    /** @return the name of the signer's signature algorithm */
    String getSignatureMethod(int idx) throws ParseException;

    /** @return the content embedded in the container, or null */
    byte[] getSeqSize() throws IOException;

    /** @return the content the signer signed, where the container embeds it, or null */
    byte[] getContentByIndex(int idx) throws IOException;

    /** @return the signer's signature value */
    byte[] getSignatureValue(int idx) throws IOException, ParseException;

    /** @return whether the container embeds its content */
    boolean hasContent();

    /** @return whether the signer's signature value is set */
    boolean hasValidSignature(int idx);

    /** @return the time of the signer's signature time stamp, or null */
    Date getTimestamp(int idx) throws ParseException;

    /** @return the signer's content time stamps, or null */
    EmbeddedTimeStamp[] getSignedAttributes(int idx);

    /** @return the signer's signature time stamps, or null */
    EmbeddedTimeStamp[] getUnsignedAttributes(int idx);

    /** @return the signer's archive time stamps, or null */
    EmbeddedTimeStamp[] getHashIndexAttributes(int idx);

    /** @return whether the hash index of an archive time stamp covers exactly what the container holds */
    boolean validateHashIndex(int signerIdx, int hashIndexIdx) throws ParseException, IOException;

    /** @return the data an archive time stamp's message imprint hashes */
    byte[] generateSignature(int n, byte[] content, int idx) throws ParseException;

    /** Checks the content type; throws with a message when it is not the expected one. */
    void checkContentType() throws ParseException;

    /** @return whether the signer's signature is valid */
    boolean verifySignatureAt(int idx, Date controlDate, ChainBuilder chain, boolean ignoreReliability,
        boolean ignoreImplictTime, Vector errorList) throws IOException, ParseException, VerificationException;

    /** @return the X.509 certificates of the container */
    X509Cert[] getSignerInfos(int idx) throws ParseException;

    /** @return the attribute certificates of the signer */
    Enumeration getCounterSignatures(X509Cert signer, int idx) throws ParseException;

    /** @return the whole container's encoding */
    byte[] getContentBytesAt(int n) throws ParseException, IOException;

    /** @return the signature format, e.g. "CMS" or "CAdES" */
    String getSignatureFormat(int idx) throws ParseException;

    /** @return the signature profile, e.g. "CAdES-B-T", or null */
    String getSignatureProfile(int idx) throws ParseException;

    /** @return whether the signer states a commitment type */
    boolean hasCommitmentType(int idx) throws ParseException;

    /** @return the commitment type the signer states, or null */
    String getCommitmentType(int idx) throws ParseException;

    /** @return the role the signer claims, or null */
    String getSignerRole(int idx) throws ParseException;

    /** @return the place the signer states, or null */
    String getSignerLocation(int idx) throws ParseException;
}
