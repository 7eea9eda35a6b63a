package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The XML signatures (XML DSig, also XAdES) of an XML document, read and verified through the JDK's
 * javax.xml.crypto.dsig. The signers are the document's Signature elements; each signer's certificate is the
 * first one of its KeyInfo, or else one given from outside. The document is the content the signatures embed.
 */
public class XmlSignature implements CmsSignedDataApi
{
    private final XmlDocument document;

    private final List<Element> signatures = new ArrayList<>();

    private final List<X509Cert> externalCertificates = new ArrayList<>();

    /**
     * @param document the signed document
     * @param xmlNamespace the namespace of the Signature elements, or null for that of XML DSig
     */
    public XmlSignature(XmlDocument document, String xmlNamespace)
    {
        this.document = document;
        NodeList nodes = document.getDocument().getElementsByTagNameNS(
            null == xmlNamespace ? XMLSignature.XMLNS : xmlNamespace, "Signature");
        for (int i = 0; i < nodes.getLength(); i++)
            signatures.add((Element) nodes.item(i));
    }

    private Element signature(int idx) throws ParseException
    {
        if (idx < 0 || idx >= signatures.size())
            throw new ParseException("No XML signature " + idx + " of " + signatures.size(), 0);
        return signatures.get(idx);
    }

    /** @return the first descendant of the signature with the local name, of any namespace, or null */
    private Element find(int idx, String localName) throws ParseException
    {
        NodeList nodes = signature(idx).getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private String algorithm(int idx, String localName) throws ParseException
    {
        Element e = find(idx, localName);
        return null == e ? null : e.getAttribute("Algorithm");
    }

    @Override
    public void addSigner(X509Cert signer)
    {
        externalCertificates.add(signer);
    }

    /** @return null: XML signatures hold no OCSP responses here */
    @Override
    public byte[] computeDigest(byte[] encodedCert, int idx)
    {
        return null;
    }

    @Override
    public X509Cert getSignerInfo(int idx) throws ParseException
    {
        X509Cert[] certs = getSignerInfos(idx);
        return certs.length == 0 ? null : certs[0];
    }

    @Override
    public HashAlgorithm getDigestAlgorithm(int idx) throws ParseException
    {
        return DigestFactory.getInstance(getHashAlgorithmName(idx));
    }

    /** @return null: no algorithm expiry dates are known for XML signatures */
    @Override
    public ExpirationDates getSignerCertificate(int idx)
    {
        return null;
    }

    @Override
    public int parseContent()
    {
        return signatures.size();
    }

    /** @return the XAdES SigningTime, or null */
    @Override
    public Date getSigningTime(int idx) throws ParseException
    {
        Element time = find(idx, "SigningTime");
        if (null == time)
            return null;
        try
        {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(time.getTextContent().trim())
                .toGregorianCalendar().getTime();
        }
        catch (DatatypeConfigurationException | IllegalArgumentException e)
        {
            throw new ParseException("Bad SigningTime: " + time.getTextContent(), 0);
        }
    }

    @Override
    public String getIssuerName(int idx) throws ParseException
    {
        X509Cert cert = getSignerInfo(idx);
        return null == cert ? null : cert.getIssuerName();
    }

    @Override
    public String getSubjectName(int idx) throws ParseException
    {
        X509Cert cert = getSignerInfo(idx);
        return null == cert ? null : cert.getSubjectName().toString();
    }

    /** @return the name of the first reference's digest algorithm, e.g. "SHA-256" */
    @Override
    public String getHashAlgorithmName(int idx) throws ParseException
    {
        String uri = algorithm(idx, "DigestMethod");
        if (null == uri)
            throw new ParseException("XML signature without DigestMethod", 0);
        String name = uri.substring(uri.indexOf('#') + 1).toUpperCase();
        return name.startsWith("SHA3-") ? name : name.replace("SHA", "SHA-");
    }

    /** @return null: no further details */
    @Override
    public String[] getSignerAttributes(int idx)
    {
        return null;
    }

    /** @return the URI of the signature algorithm */
    @Override
    public String getSignatureMethod(int idx) throws ParseException
    {
        return algorithm(idx, "SignatureMethod");
    }

    /** @return the signed document */
    @Override
    public byte[] getSeqSize()
    {
        return document.getBytes();
    }

    /** @return the signed document */
    @Override
    public byte[] getContentByIndex(int idx)
    {
        return document.getBytes();
    }

    @Override
    public byte[] getSignatureValue(int idx) throws ParseException
    {
        Element value = find(idx, "SignatureValue");
        return null == value ? null : Base64.getMimeDecoder().decode(value.getTextContent().trim());
    }

    /** @return true: the signatures lie in the document they sign */
    @Override
    public boolean hasContent()
    {
        return true;
    }

    @Override
    public boolean hasValidSignature(int idx)
    {
        try
        {
            return null != getSignatureValue(idx);
        }
        catch (ParseException e)
        {
            return false;
        }
    }

    /** @return null: signature time stamps are not read from XML signatures */
    @Override
    public Date getTimestamp(int idx)
    {
        return null;
    }

    /** @return null: content time stamps are not read from XML signatures */
    @Override
    public EmbeddedTimeStamp[] getSignedAttributes(int idx)
    {
        return null;
    }

    /** @return null: signature time stamps are not read from XML signatures */
    @Override
    public EmbeddedTimeStamp[] getUnsignedAttributes(int idx)
    {
        return null;
    }

    /** @return null: XML signatures have no archive time stamps with hash index */
    @Override
    public EmbeddedTimeStamp[] getHashIndexAttributes(int idx)
    {
        return null;
    }

    /** @return false: there is no hash index */
    @Override
    public boolean validateHashIndex(int signerIdx, int hashIndexIdx)
    {
        return false;
    }

    /** @throws ParseException always: there are no archive time stamps */
    @Override
    public byte[] generateSignature(int n, byte[] content, int idx) throws ParseException
    {
        throw new ParseException("XML signatures have no archive time stamps", 0);
    }

    /** An XML document has no content type to check. */
    @Override
    public void checkContentType()
    {
    }

    /**
     * Verifies the signature with the signer certificate's key: each reference's digest and the signature value.
     * Adds event 6018 for each reference whose digest does not match, then 53 (valid) or 6019 (invalid).
     */
    @Override
    public boolean verifySignatureAt(int idx, Date controlDate, ChainBuilder chain, boolean ignoreReliability,
        boolean ignoreImplictTime, Vector errorList) throws ParseException, VerificationException
    {
        X509Cert cert = getSignerInfo(idx);
        if (null == cert)
            throw new ParseException("Signer's cert missing, verify impossible", 0);
        DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), signature(idx));
        // References by Id (URI="#id") resolve to the elements whose Id attribute is marked as an ID.
        NodeList elements = document.getDocument().getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++)
            if (((Element) elements.item(i)).hasAttribute("Id"))
                context.setIdAttributeNS((Element) elements.item(i), null, "Id");
        try
        {
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            boolean valid = signature.validate(context);
            for (Object reference : signature.getSignedInfo().getReferences())
                if (!((Reference) reference).validate(context))
                {
                    Logger.warning("Digest of XML reference " + ((Reference) reference).getURI() + " does not match.");
                    errorList.add(new CheckEvent(6018));
                }
            errorList.add(new CheckEvent(valid ? 53 : 6019));
            return valid;
        }
        catch (MarshalException e)
        {
            throw new ParseException("Cannot read XML signature: " + e.getMessage(), 0);
        }
        catch (XMLSignatureException e)
        {
            throw new VerificationException("Cannot verify XML signature: " + e.getMessage());
        }
    }

    /** @return the certificates of the signature's KeyInfo, then those given from outside */
    @Override
    public X509Cert[] getSignerInfos(int idx) throws ParseException
    {
        List<X509Cert> certs = new ArrayList<>();
        NodeList nodes = signature(idx).getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
        for (int i = 0; i < nodes.getLength(); i++)
        {
            try
            {
                certs.add(new X509Cert(Base64.getMimeDecoder().decode(nodes.item(i).getTextContent().trim())));
            }
            catch (IOException | IllegalArgumentException e)
            {
                throw new ParseException("Bad X509Certificate in XML signature: " + e.getMessage(), 0);
            }
        }
        certs.addAll(externalCertificates);
        return certs.toArray(new X509Cert[certs.size()]);
    }

    /** @return null: XML signatures carry no attribute certificates here */
    @Override
    public Enumeration getCounterSignatures(X509Cert signer, int idx)
    {
        return null;
    }

    /** @return the signed document */
    @Override
    public byte[] getContentBytesAt(int n)
    {
        return document.getBytes();
    }

    /** @return "XAdES" if the signature has qualifying properties, else "XMLDSig" */
    @Override
    public String getSignatureFormat(int idx) throws ParseException
    {
        return null == find(idx, "QualifyingProperties") ? "XMLDSig" : "XAdES";
    }

    /** @return null: no profile is determined */
    @Override
    public String getSignatureProfile(int idx)
    {
        return null;
    }

    @Override
    public boolean hasCommitmentType(int idx) throws ParseException
    {
        return null != getCommitmentType(idx);
    }

    /** @return the XAdES CommitmentTypeId's identifier, or null */
    @Override
    public String getCommitmentType(int idx) throws ParseException
    {
        Element id = find(idx, "CommitmentTypeId");
        return null == id ? null : id.getTextContent().trim();
    }

    /** @return the XAdES ClaimedRole, or null */
    @Override
    public String getSignerRole(int idx) throws ParseException
    {
        Element role = find(idx, "ClaimedRole");
        return null == role ? null : role.getTextContent().trim();
    }

    /** @return the XAdES SignatureProductionPlace's text, or null */
    @Override
    public String getSignerLocation(int idx) throws ParseException
    {
        Element place = find(idx, "SignatureProductionPlace");
        return null == place ? null : place.getTextContent().trim().replaceAll("\\s+", " ");
    }
}
