/*
 * Wraps a CMS signed-data structure so it can be built, signed and inspected through
 * CmsSignedDataApi. Either constructor ends in parseSignedData, which points the signedData field
 * at the parsed SignedData that nearly every other method reads or changes. Signing takes two
 * steps: createSignerInfoWithOptions builds a SignerInfo with an empty signature and a digest to
 * sign, then addSignature stores the external signature and writes the SignerInfo back into the
 * outer sequence. Per-signer getters pass an index to signedData.getSignerInfo. validateHashIndex
 * checks an archive time stamp's hash index against the unsigned attributes, revocation data and
 * certificates held here.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;

public class SignedDataWrapper extends ContentInfo implements CmsSignedDataApi
{
	/**
	 * Parsed SignedData taken from this ContentInfo's content; it is set by parseSignedData and is
	 * null until that runs.
	 */
	protected SignedData signedData = null;

	// for creating a new structure
	public SignedDataWrapper(byte[] content, ObjectIdentifier contentType) throws ParseException, IOException 
	{
		// The outer content type is SIGNED_DATA with no content yet; the tagged SignedData is
		// appended to contentSeq below.
		super(new ObjectIdentifier(ObjectIdentifier.SIGNED_DATA), null);
		// A null content type defaults to DATA.
		if (null == contentType)
			contentType = new ObjectIdentifier(ObjectIdentifier.DATA);
		// Null content produces an inner ContentInfo with no content, so later getSeqSize returns
		// whatever that ContentInfo reports for absent content.
		ContentInfo ci = new ContentInfo(contentType, ((content != null) ? new OctetString(content) : null));
		DigestAlgorithmSet algorithmSet = new DigestAlgorithmSet();
		SignedData sd = new SignedData(algorithmSet, ci);
		// The SignedData starts with an empty digest algorithm set; createSignerInfoWithOptions
		// adds algorithms to it as signers are created.
		contentSeq.add(new Asn1Tagged(sd, 0, false));
		// Reparsing replaces the locally built sd, so signedData refers to the parsed object
		// rather than to sd.
		parseSignedData();
	}

	// for parsing a given signed data
	public SignedDataWrapper(InputStream in) throws IOException, ParseException
	{
		super(in);
		// Throws ParseException when the stream's outer content type is not SIGNED_DATA.
		parseSignedData();
	}

	// for parsing a given signed data
	public SignedDataWrapper(byte[] data) throws IOException,
			ParseException
	{
		this(new ByteArrayInputStream(data));
	}

	public void addCertificate(BaseCertificate cert, int version) throws ParseException
	{
		// A null certificate is ignored; the version argument plays no part.
		if (null != cert)
			signedData.addCertificate(cert);
	}

	@Override
	public void addSigner(X509Cert signer) throws ParseException 
	{
		// The signer certificate goes to putCertificate, not addCertificate.
		signedData.putCertificate(signer);
	}

	@Override
	public byte[] computeDigest(byte[] encodedCert, int idx) throws ParseException
	{
		// Returns whatever signedData has cached for these encoded certificate bytes; idx plays no
		// part.
		return signedData.lookupCached(encodedCert);
	}

	@Override
	public X509Cert getSignerInfo(int idx) throws ParseException 
	{
		// Returns the certificate that signedData matches to signer idx, which may be null, as
		// getSubjectName allows for.
		return signedData.getSignerCertificate(idx);
	}

	@Override
	public HashAlgorithm getDigestAlgorithm(int idx) throws ParseException
	{
		return getSignerInfoAt(idx).getDigestAlgorithm();
	}

	@Override
	public ExpirationDates getSignerCertificate(int idx) throws ParseException
	{
		// Returns the expiration dates that signedData reports for signer idx.
		return signedData.getExpirationDates(idx);
	}

	public  SignerInfo getSignerInfoAt(int idx) throws ParseException
	{
		return signedData.getSignerInfo(idx);
	}

	@Override
	public int parseContent() throws ParseException
	{
		// Returns the number of signer infos and parses nothing new.
		return signedData.getSignerInfoCount();
	}

	@Override
	public Date getSigningTime(int idx) throws ParseException
	{
		return signedData.getSignerInfo(idx).getSigningTime();
	}

	@Override
	public String getIssuerName(int idx) throws ParseException
	{
		return signedData.getSignerInfo(idx).getIssuerName();
	}

	@Override
	public String getSubjectName(int idx) throws ParseException
	{
		X509Cert cert = signedData.getSignerCertificate(idx);
		// Prefers the subject of the matched certificate; with no certificate it falls back to the
		// subject name the SignerInfo itself reports.
		return null == cert ? signedData.getSignerInfo(idx).getSubjectName() : cert.getSubjectName().getName();
	}

	@Override
	public String getHashAlgorithmName(int idx) throws ParseException
	{
		return signedData.getSignerInfo(idx).getHashAlgorithmName();
	}

	public byte[] getSignatureBytes(int idx) throws ParseException
	{
		return signedData.getSignerInfo(idx).getSignatureBytes();
	}

	@Override
	public String[] getSignerAttributes(int idx) 
	{
		try 
		{
			// Any exception on this path, including a missing signer certificate, is logged and
			// the method returns null.
			X509Cert signerCert = getSignerInfo(idx);
			// Merges the signer certificate's details with those of every attribute certificate
			// that getCounterSignatures finds for it.
			return getSignerDetails(signerCert, getCounterSignatures(signerCert, idx));
		}
		catch (Exception e) 
		{
			Logger.logException(e);
		}
		return null;
	}

	/**
	 * Returns null only when neither the certificate nor any attribute certificate yields details;
	 * every element of the enumeration is cast to AttributeCertificate.
	 */
	public static String[] getSignerDetails(X509Cert cert, Enumeration<?> attributeCertificates) 
	{
		String[] certDetails = getCertificateDetails(cert);
		// A null enumeration leaves the result as the certificate's own details.
		if (null != attributeCertificates) {
			while (attributeCertificates.hasMoreElements()) {
				AttributeCertificate acert = (AttributeCertificate)attributeCertificates.nextElement();
				String[] acertDetails = getCertificateDetails(acert);
				if (null != acertDetails) {
					// The first non-null details become the result; later ones are concatenated
					// after it, so the certificate's own details always come first.
					if (null == certDetails) {
						certDetails = acertDetails;
					}
					else {
						certDetails = ByteUtil.concat(certDetails, acertDetails);
					}
				}
			}
		}
		return certDetails;
	}

	/**
	 * Returns one string per matched subject directory, admission, alternative-name and
	 * additional-information extension, in that order.
	 */
	public static String[] getCertificateDetails(BaseCertificate cert) 
	{
		boolean notEmptyName = false;
		Vector names = new Vector();
		try {
			// Extended key usages add no strings; they only mark the result as non-empty, so a
			// certificate with usages but no other extensions yields an empty array instead of
			// null.
			Extension[] exts = cert.getExtensions(new ObjectIdentifier(ObjectIdentifier.EXTENDED_KEY_USAGE));
			if (null != exts) {
				for (int j= 0; j< exts.length; j++) {
					ExtKeyUsage ekts = (ExtKeyUsage)exts[j];
					// OR-ing keeps the flag true once any extended key usage extension has usages.
					notEmptyName |= ekts.hasUsages();
				}
			}
			exts = cert.getExtensions(new ObjectIdentifier(ObjectIdentifier.SUBJECT_DIRECTORY_ATTRIBUTES));
			if (null != exts) {
				for (int j= 0; j< exts.length; j++) {
					names.add(exts[j].toString());				
				}
			}
			exts = cert.getExtensions(new ObjectIdentifier(ObjectIdentifier.ADMISSION_EXTENSION));
			if (null != exts) {
				for (int j= 0; j< exts.length; j++) {
					names.add(exts[j].toString());
				}
			}

			// Only alternative-name extensions with a non-null GeneralName add a string.
			exts = cert.lookupExtensions(new ObjectIdentifier(ObjectIdentifier.ALT_NAME_EXTENSION));
			if (null != exts) {
				for (int j= 0; j< exts.length; j++) {
					GeneralName alt = ((NameExtension)exts[j]).getGeneralName();
					if (null != alt) {
						names.add(alt.toString());
					}
				}
			}

			exts = cert.getExtensions(new ObjectIdentifier(ObjectIdentifier.ADDITIONAL_INFORMATION_EXTENSION));
			if (null != exts) {
				for (int j= 0; j< exts.length; j++) {
					names.add(exts[j].toString());				
				}
			}

		}
		catch (Exception e) {
			Logger.logException(e);
		}
		
		// For example, one admission extension and no key usages gives names size 1, the flag
		// becomes true and a one-element array is returned.
		if (!names.isEmpty()) {
			notEmptyName=true;
		}
		if( !notEmptyName)
			return null;

		return (String[])names.toArray(new String[names.size()]);
	}

	@Override
	public String getSignatureMethod(int idx) throws ParseException
	{
		return signedData.getSignerInfo(idx).getSignatureMethod();
	}

	@Override
	public byte[] getSeqSize() throws IOException 
	{
		// Returns the bytes of the inner content, used both as the data to hash and as the
		// detached-content check in createSignerInfoWithOptions.
		return signedData.getContentInfo().getContentBytes();
	}

    @Override
    public byte[] getContentByIndex(int idx) throws IOException 
    {
    	// Every index yields the same inner content bytes.
    	return getSeqSize();
    } 
    
	@Override
	public byte[] getSignatureValue(int idx) throws IOException, ParseException 
	{
		return signedData.getSignerInfo(idx).getSignatureBytes();
	}

	@Override
	public boolean hasContent() 
	{
		// True when the inner ContentInfo holds content, false for a structure built with null
		// content.
		return null != signedData.getContentInfo().getContent();
	}

	@Override
	public boolean hasValidSignature(int idx)
	{
		return signedData.getSignerInfo(idx).hasValidSignature();
	}

	@Override
	public Date getTimestamp(int idx) throws ParseException
	{
		return signedData.getSignerInfo(idx).getTimestamp();
	}

	@Override
	public EmbeddedTimeStamp[] getSignedAttributes(int idx)
	{
		return signedData.getSignerInfo(idx).getContentTimeStamps();
	}

	@Override
	public EmbeddedTimeStamp[] getUnsignedAttributes(int idx)
	{
		return signedData.getSignerInfo(idx).getSignatureTimeStamps();
	}

	private final ArchiveTimeStamp[] getArchiveTimeStamps(int idx) 
	{	
		return signedData.getSignerInfo(idx).getArchiveTimeStamps();		
	}

	@Override
	public EmbeddedTimeStamp[] getHashIndexAttributes(int idx)
	{
		// Returns null when the signer has no archive time stamps, otherwise one token per archive
		// time stamp in the same order.
		EmbeddedTimeStamp[] result = null;
		ArchiveTimeStamp[] ats = getArchiveTimeStamps(idx);
		if (null == ats)
			return null;

		result = new EmbeddedTimeStamp[ats.length];
		for (int j= 0; j< ats.length; j++) {
			result[j] = ats[j].getTimeStampToken();
		}
		return result;
	}

	@Override
	public boolean validateHashIndex(int signerIdx, int hashIndexIdx)  throws ParseException, IOException 
	{
		// Checks that the hash index numbered hashIndexIdx of signer signerIdx lists exactly the
		// hashes of this structure's unsigned attributes, CRLs and certificates, in three passes
		// with the same pattern.
		SignerInfo si = signedData.getSignerInfo(signerIdx);
		HashIndexV3 hashIndex = si.getHashIndex(hashIndexIdx);
		// A missing hash index is an error, not a false result.
		if (null == hashIndex)
			throw new ParseException("Cannot find the ATSHashIndexV3 to validate.", 0);
		// validate each of the stored hash index hashes with the content returned by this class.
		ArchiveTimeStamp archiveTimeStamp = getArchiveTimeStamps(signerIdx)[hashIndexIdx];

		// The archive time stamp at the same position as the hash index supplies the attribute
		// index to skip; one digest object is reused with reset before each hash.
		HashAlgorithm digest = hashIndex.getHashAlgorithm().createDigest();
		// gather hashes from hash index
		byte[][] hashes = hashIndex.getUnsignedAttributeHashes();
		// Each byte[] is wrapped in ByteArrayKey for set lookup, since a bare byte[] in a HashSet
		// compares by identity; a hash listed twice occupies one entry.
		HashSet<ByteArrayKey> matchSet = new HashSet<ByteArrayKey>();
		for (byte[] h : hashes)
			matchSet.add(new ByteArrayKey(h));

		// reduce the set with hashes from unsigned attributes
		int idx = archiveTimeStamp.getAttributeIndex();		
		// Pass one removes from matchSet the digest of each unsigned attribute, or of each of its
		// values.
		SignedAttributes unsignedAttr = si.getUnsignedAttributeSet();
		if (null != unsignedAttr)
		{
			int n = unsignedAttr.size();
			for (int i= 0; i< n; i++) {
				// The attribute at the index the archive time stamp reports is left out of the
				// comparison.
				if (i == idx) continue;
				Asn1Attribute a = unsignedAttr.get(i);
				byte[][] values;
				// The hash index decides the granularity: each value encoding is hashed
				// separately, or the whole attribute encoding is hashed once.
				if (hashIndex.hashesEachValue())
				{
					values = a.getValueEncodings();
				}
				else
				{
					values = new byte[1][];
					values[0] = a.getEncoded();
				}
				
				for (byte[] data : values)
				{
					// Reset is needed because the digest object is shared across every value and
					// pass.
					digest.reset();
					digest.update(data);
					ByteArrayKey key = new ByteArrayKey(digest.digest());
					// A value whose hash is not in the index is only logged as a warning; the
					// result turns false only from hashes left over in matchSet.
					if (matchSet.remove(key))
						Logger.debug("ATSHashIndexV3 protects a certain value of a certain unsigned attribute.");
					else
						Logger.warning("ATSHashIndexV3 does not protect a certain value of the unsigned attribute " + a);
				}
			}
		}

		// Leftover hashes belong to values the index lists but the structure lacks; for example,
		// three listed hashes with two matches leaves one, so the method returns false.
		if (!matchSet.isEmpty())
		{
			for (ByteArrayKey hash : matchSet)
				Logger.error("ATSHashIndexV3 contains the unsigned attribute value hash " + Hex.encode(hash.getBytes()) + " for which the unsigned attribute value is missing in the SignedData.");
			return false;
		}

		// Pass two repeats the match over the encodings of the CRL entries.
		hashes = hashIndex.getRevocationHashes();
		matchSet = new HashSet<ByteArrayKey>();
		for (byte[] h : hashes)
			matchSet.add(new ByteArrayKey(h));

		Asn1Object[] crl = signedData.getCrls();		
		if (null != crl)
		{
			// With no CRLs, any revocation hash in the index is left over and fails the check.
			for (Asn1Object r : crl)
			{
				digest.reset();
				digest.update(r.getEncoded());
				ByteArrayKey key = new ByteArrayKey(digest.digest());				
				if (matchSet.remove(key))
					Logger.debug("ATSHashIndexV3 protects a piece of revocation information.");
				else
					Logger.warning("ATSHashIndexV3 does not protect the revocation information " + r);
			}
		}

		if (!matchSet.isEmpty())
		{
			for (ByteArrayKey hash : matchSet)
				Logger.error("ATSHashIndexV3 contains the revocation info hash " + Hex.encode(hash.getBytes()) + " for which the CRL or OCSP response is missing in the SignedData.");
			return false;
		}

		// Pass three repeats the match over the certificate set.
		hashes = hashIndex.getCertificateHashes();
		matchSet = new HashSet<ByteArrayKey>();
		for (byte[] h : hashes)
			matchSet.add(new ByteArrayKey(h));

		CertificateSet certSet = signedData.getCertificates();
		if (null != certSet)
		{
			int n = certSet.size();
			for (int i= 0; i< n; i++) {
				digest.reset();
				BaseCertificate cert = certSet.get(i);
				// An attribute certificate is hashed inside an explicit tag 2 wrapper, so its
				// digest differs from hashing its bare encoding; other certificates are hashed as
				// encoded.
				digest.update((cert instanceof AttributeCertificate ? new Asn1Tagged(cert, 2, true) : cert).getEncoded());
				ByteArrayKey key = new ByteArrayKey(digest.digest());				
				if (matchSet.remove(key))
					Logger.debug("ATSHashIndexV3 protects the certificate issued by " + cert.getIssuer().getName() + " with SN=" + cert.getSerialNumber());
				else
					Logger.warning("ATSHashIndexV3 does not protect the certificate issued by " + cert.getIssuer().getName() + " with SN=" + cert.getSerialNumber());
			}
		}

		// Reaching true needs all three passes to leave no unmatched hash.
		if (!matchSet.isEmpty())
		{
			for (ByteArrayKey hash : matchSet)
				Logger.error("ATSHashIndexV3 contains the certificate hash " + Hex.encode(hash.getBytes()) + " for which the certificate is missing in the SignedData.");
			return false;
		}

		// all values matched. And all values are covered by the hash index.
		return true;
	}

	@Override
	public byte[] generateSignature(int n, byte[] content, int idx) throws ParseException 
	{
		// The inner content type is passed along so the signer info can build the data for archive
		// time stamp n.
		ObjectIdentifier contentType = signedData.getContentInfo().getContentType();		 
		return signedData.getSignerInfo(idx).getArchiveTimeStampData(n, contentType, content);
	}

	@Override
	public void checkContentType() throws ParseException
	{
		// Requires the inner content type to be DATA.
		verifyContentType(ObjectIdentifier.DATA);
	}
	
	protected void verifyContentType(byte[] expected) throws ParseException
	{
		ObjectIdentifier contentTypeOid = signedData.getContentInfo().getContentType();
		// The error message is the catalog text followed by the content type actually found.
		if (!contentTypeOid.matches(expected))
			throw new ParseException(MessageCatalog.getMessage(90000112) + contentTypeOid, 0);		
	}
	
	
	public SignerInfo createSignerInfo(
			boolean useSignedAttributes,
			byte[] messageHash,
			HashAlgorithm digestAlgorithm,
			boolean inclParams,
			X509Cert signer,
			Date signingTime,
			AttributeCertificate[] attributeCertificates,
			String contentDescription,
			String xmlContentDescription) 
    throws IOException, ParseException
	{
		// Uses the defaults: signer certificate added to the set, no content hints, no
		// capabilities attribute and no panic certificate.
		return createSignerInfoWithOptions(useSignedAttributes, messageHash, digestAlgorithm, inclParams, signer, true, signingTime, attributeCertificates, null, false, null, contentDescription, xmlContentDescription);		
	}
	
	public SignerInfo createSignerInfoWithOptions(
			boolean useSignedAttributes,
			byte[] messageHash,
			HashAlgorithm digestAlgorithm,
			boolean inclParams,
			X509Cert signer,
			boolean showCertificateInInfoBox,
			Date signingTime,
			AttributeCertificate[] attributeCertificates,
			String counterSigText,
			boolean addMerkleRootAttrs,
			X509Cert panicCertificate,
			String contentDescription,
			String xmlContentDescription) 
	throws IOException, ParseException
	{
		// The signer is required because its issuer, serial number and key parameters feed the
		// SignerInfo.
		if (null == signer)
			throw new IOException("Subject missing.");
		// A caller-supplied messageHash is accepted only for a structure without content bytes;
		// otherwise the hash is computed here from the content.
		byte[] digestedData=getSeqSize();
		if (messageHash != null) {
			if (digestedData != null)
				throw new ParseException("Do not set messageHash if digested data are set.", 0);
		}
		else {
			// The message hash goes into the MESSAGE_DIGEST attribute below when signed attributes
			// are used.
			messageHash = SignedData.digestContent(digestAlgorithm, digestedData, null);
		}

		if (showCertificateInInfoBox)
		{
			// Only when showCertificateInInfoBox is true is the signer certificate stored in the
			// certificate set.
			signedData.addCertificate(signer);
		}

		// The signer is identified by issuer name and serial number.
		CertKey sid = new CertKey(signer.getIssuer(), signer.getSerialNumber());
		AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(digestAlgorithm.getOid(), new Asn1Null());
		DigestAlgorithmSet algSet = signedData.getDigestAlgorithms();
		// add digest alg only when it does not exist yet.
		boolean found = false;
		// The set is searched with equals so a digest algorithm shared by several signers is
		// listed once.
		for (int i= 0; i< algSet.size(); i++) {
			if (algSet.get(i).equals(digestAlg)) {
				found= true;
				break;
			}
			
		}
		if (!found) {
			algSet.add(digestAlg);
		}

		SignedAttributes signedAttrs = null;
		byte[] signThis=null;
		// With signed attributes, their encoding is what gets signed; without them, the content
		// bytes are signed directly.
		if (useSignedAttributes) {
			signedAttrs = new SignedAttributes();
			DerSequence typeVal = new DerSequence(false);
			typeVal.add(signedData.getContentInfo().getContentType());
			signedAttrs.add(new Asn1Attribute(new ObjectIdentifier(ObjectIdentifier.CONTENT_TYPE_ATTR), typeVal));
			DerSequence digest = new DerSequence(false);
			digest.add(new OctetString(messageHash));
			signedAttrs.add(new Asn1Attribute(new ObjectIdentifier(ObjectIdentifier.MESSAGE_DIGEST_ATTR), digest));
			if (null != signingTime) {
				DerSequence sig = new DerSequence(false);
				sig.add(new Asn1Time(signingTime, false));
				signedAttrs.add(new Asn1Attribute(new ObjectIdentifier(ObjectIdentifier.SIGNING_TIME_ATTR), sig));
			}
			// The signing certificate attribute is always added, while signing time, attribute
			// certificates and the later attributes are added only when their arguments are set.
			signedAttrs.add(new SigningCertificateAttribute(new BaseCertificate[]{signer}));
			if (null != attributeCertificates && attributeCertificates.length > 0) 
			{
				AttributeCertificatesAttribute attrCerts = new AttributeCertificatesAttribute(attributeCertificates);
				signedAttrs.add(attrCerts);
			}
			// Adds a capabilities attribute whose list holds the CAPABILITY_ER_INTERNAL and
			// CAPABILITY_ER_EXTERNAL entries.
			if (addMerkleRootAttrs) {
				DerSequence capabilities = new DerSequence(false);
				DerSequence capabilityList = new DerSequence(true);
				capabilities.add(capabilityList);
				DerSequence capability = new DerSequence(true);
				capability.add(new ObjectIdentifier(ObjectIdentifier.CAPABILITY_ER_INTERNAL));
				capabilityList.add(capability);
				capability = new DerSequence(true);
				capability.add(new ObjectIdentifier(ObjectIdentifier.CAPABILITY_ER_EXTERNAL));
				capabilityList.add(capability);
				signedAttrs.add(new Asn1Attribute(new ObjectIdentifier(ObjectIdentifier.CAPABILITIES_ATTR), capabilities));
			}

			// The panic certificate is referenced by issuer and serial inside an explicit tag 0
			// and is also stored in the certificate set.
			if (null != panicCertificate) {
				DerSequence pc = new DerSequence(false);
				CertKey pkey = new CertKey(panicCertificate.getIssuer(), panicCertificate.getSerialNumber());
				pc.add(new Asn1Tagged(pkey, 0, true));
				signedAttrs.add(new Asn1Attribute(new ObjectIdentifier(ObjectIdentifier.PANIC_CERTIFICATE_ATTR), pc));
				signedData.addCertificate(panicCertificate);
			}
			if (null != counterSigText) 
			{
				DerSequence contentHints = new DerSequence(false);
				contentHints.add(new Asn1String(counterSigText));
				signedAttrs.add(new Asn1Attribute(new ObjectIdentifier(ObjectIdentifier.CONTENT_HINTS_ATTR), contentHints));
			}
			// The content description is added only when both contentDescription and xmlContentDescription
			// are given; one alone is ignored.
			if (null != contentDescription && null != xmlContentDescription)
			{
				signedAttrs.add(new ContentDescriptionAttribute(contentDescription, xmlContentDescription));
			}
			// The signed attributes are encoded here, so attributes added to signedAttrs after
			// this line would not be covered by the signature.
			signThis = signedAttrs.getEncoded();			
		}
		else
		{
			// Without signed attributes, the bytes signed are the same ones getSeqSize returns.
			signThis = digestedData;
		}

		byte[] signatureAlgOid;
		// A signer with key parameters takes its algorithm from the digest algorithm; otherwise
		// the choice rests on the hash algorithm class, with DEFAULT_SIGNATURE_ALG for any class
		// other than AlternateHashAlgorithm.
		if (signer.getKeyParameters() != null) {
			signatureAlgOid = digestAlgorithm.getSignatureAlgorithm().getAlgorithmBytes();			
		}
		else {
			if ( digestAlgorithm instanceof AlternateHashAlgorithm) {
				signatureAlgOid = ObjectIdentifier.ALTERNATE_SIGNATURE_ALG;
			}
			else if (digestAlgorithm instanceof StandardHashAlgorithm) { 
				signatureAlgOid = ObjectIdentifier.DEFAULT_SIGNATURE_ALG;
			}
			else {
				signatureAlgOid = ObjectIdentifier.DEFAULT_SIGNATURE_ALG;
			}
		}
		AlgorithmIdentifier sigalg = null;
		if (inclParams) {
			// With inclParams the algorithm is RSASSA_PSS and the salt length equals the digest
			// length, so a 32-byte digest gives a 32-byte salt; signatureAlgOid is then unused.
			int saltLength = digestAlgorithm.getDigestLength();
			PssParameters p = new PssParameters(digestAlgorithm.getOid(), saltLength);
			sigalg = new AlgorithmIdentifier(new ObjectIdentifier(ObjectIdentifier.RSASSA_PSS), p); 
		}
		else {
			sigalg = new AlgorithmIdentifier(new ObjectIdentifier(signatureAlgOid), new Asn1Null());
		}
		// Version 1 SignerInfo with an empty signature; addSignature replaces it once the caller
		// has signed the digest.
		SignerInfo si = new SignerInfo(1, sid, digestAlg, signedAttrs, sigalg, new OctetString(new byte[0]), 
				null);
		// The digest to sign is computed over signThis with the signer's digest algorithm, so the
		// external signer receives a hash, not the raw data.
		si.setDigestToSign(SignedData.digestContent(digestAlgorithm, signThis, null));
		return si;
	}

	public void addSignature(SignerInfo si, byte[] signature, boolean checkIfThere) throws ParseException
	{
		// DSA-family raw signatures are converted to DER before storing; others pass through
		// unchanged.
		signature=encodeEcdsaSignature(si, signature);
		si.setSignature(new OctetString(signature));
		// When checkIfThere is true the SignerInfo is assumed to be in signedData already and is
		// only updated.
		if (!checkIfThere)
			signedData.addSignerInfo(si);
		// Replaces the entry at position 1 of contentSeq with a new tagged wrapper of signedData
		// so the outer encoding carries the new signature.
		contentSeq.replace(new Asn1Tagged(signedData, 0, false), 1);
	}

	public static byte[] encodeEcdsaSignature(SignerInfo si,byte[] signature) throws ParseException
	{
    	ObjectIdentifier sigAlg = si.getSignatureAlgorithm().getAlgorithm();
    	// Only the listed ECDSA and DSA algorithms are converted; any other algorithm returns the
    	// input array unchanged.
    	if (sigAlg.matches(ObjectIdentifier.ECDSA_SHA1)
    			|| sigAlg.matches(ObjectIdentifier.ECDSA_SHA224)
    			|| sigAlg.matches(ObjectIdentifier.ECDSA_SHA256)
    			|| sigAlg.matches(ObjectIdentifier.ECDSA_SHA384)
    			|| sigAlg.matches(ObjectIdentifier.ECDSA_SHA512)
    			|| sigAlg.matches(ObjectIdentifier.ECDSA_SHA3_224)
    			|| sigAlg.matches(ObjectIdentifier.ECDSA_SHA3_256)
    			|| sigAlg.matches(ObjectIdentifier.ECDSA_SHA3_384)
    			|| sigAlg.matches(ObjectIdentifier.ECDSA_SHA3_512)
    			|| sigAlg.matches(ObjectIdentifier.DSA)
    			|| sigAlg.matches(ObjectIdentifier.DSA_SHA224)
    			|| sigAlg.matches(ObjectIdentifier.DSA_SHA256)
    			|| sigAlg.matches(ObjectIdentifier.DSA_SHA384))
    	{
			/*
			 DSA-Sig-Value ::= 
			{SEQUENCE {r INTEGER, s INTEGER } }
			*/
			int dataLen=signature.length/2;
			// The raw signature is split into two equal halves, r first and s second; a 64-byte
			// input gives dataLen 32, r from bytes 0 to 31 and s from bytes 32 to 63.
			byte[] t = signature;
			signature = null;
		
			byte[] r=new byte[dataLen];
			System.arraycopy(t,0,r,0,dataLen);
				
			byte[] s=new byte[dataLen];
			System.arraycopy(t,dataLen,s,0,dataLen);
				
			DerSequence sig =new DerSequence(true);
				
			// BigInteger with signum 1 reads each half as a non-negative magnitude, so a half with
			// its top bit set still encodes as a positive integer.
			sig.add(new Asn1Integer(new BigInteger(1, r)));
			sig.add(new Asn1Integer(new BigInteger(1, s)));
				
			signature=sig.getEncoded();
		}
    	return signature;
	}

	
	public boolean verifySignature(
			int idx,
			byte[] content,
			DataDigest contentData, 
			byte[] contentDigest,
			Date controlDate,
			Date signingTime, 
			boolean strictCertChain,
			Vector<CheckEvent> errorList) 
	throws IOException, ParseException, VerificationException
	{
		// Verification of signer idx against the content, content digest and dates is done by
		// signedData; problems are added to errorList.
		return signedData.verifyContent(idx, content, contentData, contentDigest, controlDate, signingTime, strictCertChain, errorList);
	}

	public boolean verifySignatureWithDate(
			int idx,
			byte[] contentDigest, 
			Date controlDate,
			boolean strictCertChain,
			java.util.Vector<CheckEvent> errorList) 
	throws IOException, ParseException, VerificationException
	{
		// Verifies signer idx against a precomputed content digest only, passing no content data
		// and false for both trailing flags.
		return signedData.verifySignature(idx, contentDigest, null, controlDate, strictCertChain, false, false, errorList);
	}
		
	@Override
	public boolean verifySignatureAt(
			int idx,
			Date controlDate,
			ChainBuilder chain,
			boolean ignoreReliability, 
			boolean ignoreImplictTime,
			java.util.Vector errorList) 
	throws IOException, ParseException, VerificationException
	{
		// The chain argument is not passed on; verification relies on signedData.
		return signedData.verify(idx, null, controlDate, ignoreReliability, false, ignoreImplictTime, errorList);
	}

	protected void parseSignedData() throws IOException, ParseException
	{
		// Reparse rebuilds the parsed content so signedData reflects the current contentSeq.
		reparse();
		// A non-signed-data outer type is rejected before the cast below.
		if (!getContentType().matches(ObjectIdentifier.SIGNED_DATA))
			throw new ParseException("Content type of Signed Data must be signed data.", 0);
		signedData = (SignedData)getParsedContent();
	}
	
	@Override
	public X509Cert[] getSignerInfos(int idx)
			throws ParseException
	{
		// Returns every X509Cert in the certificate set, skipping attribute certificates; idx
		// plays no part, and an empty array is returned when there is no set.
		LinkedList<X509Cert> certs = new LinkedList<X509Cert>();
		CertificateSet certSet = signedData.getCertificates();
		if (null != certSet)
		{
			int n = certSet.size();
			for (int i= 0; i< n; i++) {
				BaseCertificate cert = certSet.get(i);
				if (cert instanceof X509Cert)
					certs.add((X509Cert)cert);
			}
		}
		return (X509Cert[])certs.toArray(new X509Cert[certs.size()]);
	}

	@Override
	public Enumeration getCounterSignatures(X509Cert signer, int idx)
			throws ParseException
	{
		// Gathers attribute certificates from two sources: the shared certificate set, filtered by
		// holder serial, and those held by signer idx.
		Vector v = new Vector();
		CertificateSet certs = signedData.getCertificates();
		if (null != certs)
		{
			int n = certs.size();
			for (int i= 0; i< n; i++) {
				BaseCertificate cert = certs.get(i);
				if (cert instanceof AttributeCertificate) {
					AttributeCertificate acert = (AttributeCertificate)cert;
					// Matching uses only the holder serial number against the signer's serial
					// number, not the issuer.
					if (acert.getHolderSerialNumber().equals(signer.getSerialNumber())) {
						v.addElement(acert);
					}
				}
			}
		}
		// A null result from signer idx adds nothing.
		AttributeCertificate[] tacerts = signedData.getAttributeCertificates(idx);
		int cpc = (null == tacerts) ? 0 : tacerts.length;
		for (int i= 0; i < cpc; i++) {
			v.addElement(tacerts[i]);
		}
		return v.elements();
	}

	@Override
	public byte[] getContentBytesAt(int n)
			throws ParseException, IOException {
		// Returns the encoding of the whole outer structure, whatever n is.
		return getEncoded();		
	}

	@Override
	public String getSignatureFormat(int idx) throws ParseException
	{
		return signedData.getSignerInfo(idx).getSignatureFormat();
	}

	@Override
	public String getSignatureProfile(int idx) throws ParseException
	{
		return signedData.getSignerInfo(idx).getSignatureProfile();
	}

	@Override
	public boolean hasCommitmentType(int idx) throws ParseException
	{
		// True when signer idx reports any commitment type, including an empty string.
		return null != getCommitmentType(idx);
	}

	@Override
	public String getCommitmentType(int idx) throws ParseException
	{
		return signedData.getSignerInfo(idx).getCommitmentType();
	}

	@Override
	public String getSignerRole(int idx) throws ParseException
	{
		return signedData.getSignerInfo(idx).getSignerRole();
	}

	@Override
	public String getSignerLocation(int idx) throws ParseException
	{
		return signedData.getSignerInfo(idx).getSignerLocation();
	}
}
