package seltato;

import java.beans.PropertyVetoException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Date;

/**
 * A sign unit: signs content as CMS SignedData with the key of a PKCS#12 key store, after checking the signer
 * certificate's chain and revocation status through the hooks of its subclass. No database is used: connections
 * and session ids are passed on as null.
 */
public abstract class SignUnitBase
{
    /** Whether the name constraints of the signer certificate are not checked. */
    protected boolean checkChain;

    /** Supplies the certificate store from outside; when null, the unit builds its own. */
    protected CertStoreSource certStoreSource;

    private final SignerConfig config;

    private final String key;

    private final boolean noAttrCertSource;

    private final int type;

    private final String label;

    private final String description;

    private final boolean strict;

    private final boolean qualified;

    private final SignUnitFactoryBase signUnitFactory;

    private final SignContext signContext;

    private final SignEventListener[] eventListeners;

    private final SignatureCallback callback;

    /**
     * Makes a unit that signs with a key of a key store. The mode, the algorithm settings, the CRL, time stamp and
     * AdES-C flags, the policy, the options, the finder and the workflow are kept by the caller; this unit does not
     * evaluate them.
     *
     * @param config the key store, or null if the unit holds no key
     * @param key the alias of the key entry, or null to use the label
     * @param noAttrCertSource true if the unit has no attribute certificate source
     * @param type the type of the unit
     * @param label the name of the unit, and the alias of the key entry if key is null
     * @param description a description of the unit, or null
     * @param signatureMode the signature mode
     * @param strict strict validation: handed to the chain validation as its skipRejected flag, and no retry
     * @param sigalg the signature algorithm
     * @param maxHash the strongest digest algorithm
     * @param checkChain whether the name constraints of the signer certificate are not checked
     * @param checkCRLs whether CRLs are checked
     * @param includeTSA whether a time stamp is included
     * @param useAdESQC whether qualified signatures are made, so that the signer certificate is checked by OCSP
     * @param useAdESC whether AdES-C attributes are added
     * @param ignoreAdESC whether AdES-C attributes are ignored
     * @param policy the signature policy
     * @param signOptions further options
     * @param signUnitFactory the factory of the unit, which must be active for the unit to sign
     * @param signContext the context handed to the listeners
     * @param signUnitFinder finds other units
     * @param eventListeners notified of each signed document, or null
     * @param callback shown each signature produced, or null
     * @param workflow the workflow
     */
    protected SignUnitBase(SignerConfig config, String key, boolean noAttrCertSource, int type, String label,
        String description, SignatureMode signatureMode, boolean strict, int sigalg, int maxHash, boolean checkChain,
        boolean checkCRLs, boolean includeTSA, boolean useAdESQC, boolean useAdESC, boolean ignoreAdESC,
        String policy, SignOptions signOptions, SignUnitFactoryBase signUnitFactory, SignContext signContext,
        SignUnitFactory signUnitFinder, SignEventListener[] eventListeners, SignatureCallback callback,
        SignCallback workflow)
    {
        this.config = config;
        this.key = key;
        this.noAttrCertSource = noAttrCertSource;
        this.type = type;
        this.label = label;
        this.description = description;
        this.strict = strict;
        this.checkChain = checkChain;
        this.qualified = useAdESQC;
        this.signUnitFactory = signUnitFactory;
        this.signContext = signContext;
        this.eventListeners = eventListeners;
        this.callback = callback;
    }

    /**
     * Makes a unit without key store, attribute certificate source, listeners and callback.
     *
     * @param type the type of the unit
     * @param label the name of the unit
     * @param description a description of the unit, or null
     * @param requireSignature whether qualified signatures are made, so that the signer certificate is checked by
     *     OCSP
     * @param requireCrl whether CRLs are checked (not evaluated here)
     * @param checkChainVal whether the name constraints of the signer certificate are not checked
     * @param signUnitFactory the factory of the unit, which must be active for the unit to sign
     */
    protected SignUnitBase(int type, String label, String description, boolean requireSignature, boolean requireCrl,
        boolean checkChainVal, SignUnitFactoryBase signUnitFactory)
    {
        this(null, null, true, type, label, description, null, false, 0, 0, checkChainVal, requireCrl, false,
            requireSignature, false, false, null, null, signUnitFactory, null, null, null, null, null);
    }

    /**
     * Signs the content of a request: checks the signer certificate, refuses an invalid chain, makes the CMS
     * SignedData (content included, SHA-256), shows the signature to the callback, stores it and notifies the
     * listeners. The signer certificate is the one in the request, else that of the key entry.
     *
     * @param req the content, the optional signer certificate and the policy
     * @param listeners the listeners to notify, or null for the unit's own
     * @param callback the callback shown the signature, or null for the unit's own
     * @return the signed document
     * @throws PropertyVetoException when the callback or a listener vetoes the signature
     * @throws CryptoException when the factory is not active, the key or certificate is missing, the check fails
     *     or refuses the certificate, or the signature cannot be made
     * @throws IOException when the key store or a certificate cannot be read
     */
    public SignedDocument sign(UttInvestigationReq req, SignEventListener[] listeners, SignatureCallback callback)
        throws PropertyVetoException, CryptoException, IOException
    {
        if (!signUnitFactory.isActive())
            throw new CryptoException("The factory of " + this + " is not active");
        byte[] content = req.getContent().getContent();
        byte[][] certs = req.getContent().getSignerCerts();
        String alias = null == key ? label : key;
        PrivateKey privateKey = null;
        X509Cert cert = null;
        if (null != config)
        {
            try (InputStream in = new FileInputStream(config.getKeyStore()))
            {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(in, config.getPassword());
                privateKey = (PrivateKey) ks.getKey(alias, config.getPassword());
                Certificate entryCert = ks.getCertificate(alias);
                if (null != entryCert)
                    cert = new X509Cert(entryCert.getEncoded());
            }
            catch (GeneralSecurityException e)
            {
                throw new CryptoException("Key store of " + this + ": " + e);
            }
        }
        if (null != certs && certs.length > 0)
            cert = new X509Cert(certs[0]);
        if (null == cert)
            throw new CryptoException("No signer certificate for " + this);
        Logger.info("Signing with " + this + " under policy " + req.getPolicy());

        AttributeCertificate[] attrCerts = noAttrCertSource ? null : parseAttributeCertificates(cert, null);
        RevocationResult revocation;
        try
        {
            revocation = checkRevocation(cert, qualified || isOcspEnabled(), null);
        }
        catch (SignException e)
        {
            throw new CryptoException(e.getCode(), e.getMessage());
        }
        if (1 == revocation.getCertStatus())
            throw new CryptoException("The certificate chain of the signer is invalid: " + revocation);
        if (null == privateKey)
            throw new CryptoException("No signer key " + alias + " in " + this);

        long[] digestValues = computeDigestValues(alias.getBytes(StandardCharsets.UTF_8), cert.getEncoded(), certs,
            content, false, false);
        byte[] cms;
        try
        {
            SignedDataWrapper sdw = new SignedDataWrapper(content, null);
            HashAlgorithm digest = DigestFactory.getInstance("SHA-256");
            SignerInfo si = sdw.createSignerInfo(true, null, digest, false, cert, new Date(), attrCerts, null, null);
            byte[] digestValue = si.getDigestToSign();
            byte[] signature = signDigest(privateKey, digest, digestValue);
            if (null == callback)
                callback = this.callback;
            if (null != callback)
                callback.onSignatureProduced(digestValue, signature, si.getSignatureAlgorithm().getEncoded());
            sdw.addSignature(si, signature, false);
            cms = sdw.getEncoded();
        }
        catch (ParseException | GeneralSecurityException e)
        {
            throw new CryptoException("Signature of " + this + " failed: " + e.getMessage());
        }
        storeSignature(cms, content, digestValues, revocation.toString());
        SignedDocument sdoc = new SignedDocument(cms);
        if (null == listeners)
            listeners = eventListeners;
        if (null != listeners)
            for (SignEventListener listener : listeners)
                listener.onSigned(this, sdoc, signContext);
        return sdoc;
    }

    /**
     * Signs a digest: ECDSA as r||s, RSA as PKCS#1 v1.5 over the DigestInfo.
     */
    private static byte[] signDigest(PrivateKey privateKey, HashAlgorithm digest, byte[] digestValue)
        throws GeneralSecurityException
    {
        Signature signer;
        byte[] data = digestValue;
        if ("EC".equals(privateKey.getAlgorithm()))
        {
            signer = Signature.getInstance("NONEwithECDSAinP1363Format", EcdsaVerifier.BC);
        }
        else
        {
            signer = Signature.getInstance("NONEwithRSA");
            DerSequence digestInfo = new DerSequence(true);
            digestInfo.add(new AlgorithmIdentifier(digest.getOid(), new Asn1Null()));
            digestInfo.add(new OctetString(digestValue));
            data = digestInfo.getEncoded();
        }
        signer.initSign(privateKey);
        signer.update(data);
        return signer.sign();
    }

    /**
     * @return the OCSP settings of the unit's factory
     */
    public OcspSettings getOcspSettings()
    {
        return signUnitFactory.getOcspSettings();
    }

    /**
     * @return whether the unit validates strictly
     */
    public boolean isStrictValidation()
    {
        return strict;
    }

    /**
     * @return whether a chain that could not be validated is validated again without the qualified signer
     *     requirement: true unless the unit validates strictly
     */
    public boolean isRetryEnabled()
    {
        return !strict;
    }

    /**
     * @return whether that retry may be made: true unless the unit makes qualified signatures
     */
    public boolean isRetryAllowed()
    {
        return !qualified;
    }

    /**
     * @return the unit's label, type and description
     */
    @Override
    public String toString()
    {
        return "sign unit " + label + " (type " + type + (null == description ? "" : ", " + description) + ")";
    }

    /**
     * @return whether the unit itself asks for an OCSP check of the signer certificate
     */
    protected abstract boolean isOcspEnabled();

    /**
     * @param cert the signer certificate
     * @param conn the database connection, or null
     * @return the signer's attribute certificates, or null to sign without
     */
    protected abstract AttributeCertificate[] parseAttributeCertificates(X509Cert cert, Connection conn);

    /**
     * Checks the chain and revocation status of the signer certificate.
     *
     * @param cert the signer certificate
     * @param checkQualified whether its status is checked by OCSP
     * @param conn the database connection, or null
     * @return the record of the check; status 1 (chain invalid) refuses the signature
     * @throws SignException when the check fails or finds the certificate revoked
     */
    protected abstract RevocationResult checkRevocation(BaseCertificate cert, boolean checkQualified,
        Connection conn) throws SignException;

    /**
     * @param sessionId the session, or null
     * @param conn the database connection, or null
     * @return the chain builder over the known certificates
     */
    public abstract ChainBuilder getCaCertStore(Long sessionId, Connection conn);

    /**
     * @param conn the database connection, or null
     * @return an OCSP checker for the unit's settings
     */
    public abstract OcspChecker createOcspRequest(Connection conn);

    /**
     * Computes values to store with the signature.
     *
     * @param key the alias of the key entry, UTF-8
     * @param signerData the encoded signer certificate
     * @param certificates the certificates of the request, or null
     * @param content the content signed
     * @param remInner whether inner signatures are removed
     * @param lightVerify whether a light verification is made
     * @return the values, or null
     * @throws CryptoException when they cannot be computed
     */
    protected abstract long[] computeDigestValues(byte[] key, byte[] signerData, byte[][] certificates,
        byte[] content, boolean remInner, boolean lightVerify) throws CryptoException;

    /**
     * Stores a signature made.
     *
     * @param signature the encoded CMS signature
     * @param base the content signed
     * @param digestValues the values of {@link #computeDigestValues}, or null
     * @param result the record of the signer certificate's check as text
     * @throws CryptoException when it cannot be stored
     */
    protected abstract void storeSignature(byte[] signature, byte[] base, long[] digestValues, String result)
        throws CryptoException;
}
