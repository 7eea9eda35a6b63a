/*
 * Creates signatures through the inherited signing flow, taking attribute certificates from an
 * AttributeCertificateSource and checking revocation itself. The chain is first validated through
 * a ChainBuilder, and then, for qualified checks only, OCSP is queried through an OcspChecker that
 * uses the OCSP connection settings. The OCSP client factory and the default chain builder are
 * created on first use and cached. Both depend on the sign unit factory's resource loader. Digest
 * computation and signature storage do nothing here. The third constructor signs while the object
 * is still being built.
 */
package seltato;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.Connection;
import java.util.Vector;

public class SecSignerSignUnit extends SignUnitBase {

    /**
     * Source of attribute certificates; in the first two constructors the same object also becomes
     * ocspSettings.
     */
    private AttributeCertificateSource attrCertSource;
    private OcspConnectionSettings ocspSettings;
    private SignUnitFactoryBase signUnitFactory;
    /**
     * Cached by getOcspRequester and reused for every OCSP checker and for the default chain
     * builder.
     */
    private OcspClientFactory ocspRequester;
    /**
     * Built once by getCaCertStore, and used only while no certStoreSource is set.
     */
    private ChainBuilder certStore;

    protected SecSignerSignUnit(
        SignerConfig config,
        String key,
        int type,
        String label,
        SignatureMode signatureMode,
        boolean strict,
        int sigalg,
        int maxHash,
        boolean checkChain,
        boolean checkCRLs,
        AttributeCertificateSource attrCertSource,
        boolean includeTSA,
        boolean useAdESQC,
        boolean useAdESC,
        boolean ignoreAdESC,
        String policy,
        SignOptions signOptions,
        SignUnitFactoryBase signUnitFactory,
        SignContext signContext,
        SignUnitFactory signUnitFinder,
        SignEventListener[] eventListeners,
        SignatureCallback callback,
        SignCallback workflow
    )
    throws SignException
    {
        // The third argument is true exactly when no source was given, and in that case the check
        // below throws after the base constructor has already run.
        super (
            config,
            key,
            null == attrCertSource,
            type,
            label,
            null,
            signatureMode,
            strict,
            sigalg,
            maxHash,
            checkChain,
            checkCRLs,
            includeTSA,
            useAdESQC,
            useAdESC,
            ignoreAdESC,
            policy,
            signOptions,
            signUnitFactory,
            signContext,
            signUnitFinder,
            eventListeners,
            callback,
            workflow
        );

        this.signUnitFactory = signUnitFactory;
        this.attrCertSource = attrCertSource;
        // The null check can only come after the super call, which Java requires to be the first
        // statement.
        if (null == attrCertSource) {
            throw new SignException(false, "SecSigner-Connector is null");
        }
        // The attribute certificate source also implements OcspConnectionSettings, so it supplies the OCSP
        // settings as well.
        this.ocspSettings = attrCertSource;
    }


    /**
     * Fills the base class with fixed defaults and does not check attrCertSource, so a null source
     * only fails later, in parseAttributeCertificates or in any method that reads ocspSettings.
     */
    public SecSignerSignUnit(
        int type,
        String label,
        SignUnitFactoryBase signUnitFactory,
        AttributeCertificateSource attrCertSource,
        SignContext signContext,
        SignUnitFactory signUnitFinder,
        SignEventListener[] eventListeners,
        SignatureCallback callback,
        SignCallback workflow
    ) {
        super (
            null,
            null,
            false,
            type,
            label,
            null,
            null,
            false,
            0,
            0,
            true,
            false,
            false,
            true,
            true,
            false,
            null,
            null,
            signUnitFactory,
            signContext,
            signUnitFinder,
            eventListeners,
            callback,
            workflow
        );

        this.signUnitFactory = signUnitFactory;
        this.attrCertSource = attrCertSource;
        this.ocspSettings = attrCertSource;
    }


    /**
     * Uses the shorter base constructor, leaves attrCertSource unset and signs at once, so any
     * signing failure surfaces as an exception from the constructor.
     */
    protected SecSignerSignUnit(
        String signerB64,
        String toSignB64,
        String policy,
        boolean requireSignature,
        boolean requireCrl,
        boolean checkChainVal,
        int type,
        String label,
        String description,
        OcspConnectionSettings ocspSettings,
        SignUnitFactoryBase signUnitFactory
    )
    throws CryptoException, IOException
    {
        super (
            type,
            label,
            description,
            requireSignature,
            requireCrl,
            checkChainVal,
            signUnitFactory
        );

        this.signUnitFactory = signUnitFactory;
        this.ocspSettings = ocspSettings;
        // A null signerB64 gives no signer array; otherwise the decoded value becomes a
        // one-element array.
        UttInvestigationReq req = new UttInvestigationReq (
            new SignedContent (
                CodecUtil.decode(toSignB64),
                null == signerB64 ? null : new byte [][] {
                    CodecUtil.decode(signerB64)
                }
            ),
            policy
        );
        // The call has no listeners. A PropertyVetoException would not fit this constructor's
        // declared exceptions, so it is rethrown unchecked.
        try {
            sign (req, null, null);
        } catch (PropertyVetoException e) {
            throw new IllegalStateException (
                "Null listener vetoed: " + e.getMessage()
            );
        }
    }


    /**
     * Reports OCSP as off to the base class, although checkRevocation still runs its own OCSP
     * query when checkQualified is true.
     */
    @Override
    protected boolean isOcspEnabled() {
        return false;
    }

    @Override
    protected AttributeCertificate[] parseAttributeCertificates(
        X509Cert cert,
        Connection conn
    ) {
        // The connection is not used. A SignException is logged and null is returned, so callers
        // must accept null as well as an array.
        try {
            return attrCertSource.parseAttributeCertificates (cert);
        } catch (SignException ex) {
            Logger.info (
                  "Signature certificate in " + this
                + " requests an attribute certificate, "
                + "but SecSigner cannot parse them again."
            );
            return null;
        }
    }


    @Override
    protected RevocationResult checkRevocation(
        BaseCertificate cert,
        boolean checkQualified,
        java.sql.Connection conn
    )
    throws SignException
    {
        int certStatus;
        java.util.Date dateOfCheck = cert.getEffectiveDate();
        byte[] encoded = cert.getEncoded();
        String signerDescription = "SN=" + cert.getSerialNumber();
        // Only X509Cert instances count as non-anchors and add a subject. For example, serial 5
        // gives "SN=5, subject=…, issuer=…".
        boolean anchor = true;
        if (cert instanceof X509Cert) {
            anchor = false;
            signerDescription += ", subject="
                + ((X509Cert) cert).getSubject().getName();
        }
        signerDescription += ", issuer=" + cert.getIssuer().getName();

        int result = 0;
        Vector messages = new Vector();
        Vector descriptions = new Vector();
        Vector cacerts = new Vector();
        byte[] ocspBytes = null;
        // The chain is validated at the current time, not at the effective date, and cacerts is
        // filled with the chain found.
        result = getCaCertStore (null, null)
            .validateChain (
                cert,
                new java.util.Date (),
                messages,
                descriptions,
                cacerts,
                null,
                isStrictValidation(),
                checkChain,
                false
            );
        // Any result other than 1 gives status 1 and skips OCSP entirely.
        if (1 != result) {
            certStatus = 1;
        }
        else if (checkQualified) {
            OcspChecker ocspCheck;
            java.util.Date produced = null;
            // The second entry of cacerts is taken as the issuer, so a chain with fewer than two
            // entries makes OCSP impossible and throws.
            if (cacerts.size() > 1) {
                X509Cert issuerCert = (X509Cert) cacerts.get (1);
                OcspResponse ocspResponse = new OcspResponse();
                try {
                    ocspCheck = new OcspChecker (
                        getOcspRequester().create(),
                        ocspSettings.getSettings(),
                        ocspSettings.getConnectTimeout(),
                        ocspSettings.getReadTimeout(),
                        getSignUnitFactory().getOcspSettings()
                    );
                    ocspCheck.checkCertificate (
                        cert,
                        issuerCert,
                        true,
                        ocspResponse,
                        null,
                        false,
                        getCaCertStore (null, null)
                    );
                } catch (CryptoException ex) {
                    // error 319 is tolerated, any other error aborts the check
                    if (
                        ex.getErrorCode()
                            != 319
                    ) {
                        Logger.error (ex);
                        throw new SignException (
                            ex.getErrorCode(),
                            true,
                            ex.getMessage()
                        );
                    }
                }

                // After a tolerated 319 error, the response is read in whatever state the failed
                // check left it.
                ocspBytes = ocspResponse.getBytes();
                // Status 0 maps to 4 and moves dateOfCheck to producedAt when one is present;
                // status 1 maps to 3; every other status maps to 2.
                switch (ocspResponse.getStatus()) {
                case 0:
                    certStatus = 4;
                    if (null != (produced = ocspResponse.getProducedAt())) {
                        dateOfCheck = produced;
                    }
                    break;
                case 1:
                    certStatus = 3;
                    break;
                default:
                    certStatus = 2;
                }
            } else {
                throw new SignException (
                    true,
                    "no CACert found -> OCSP not possible"
                );
            }
        } else {
            Logger.warn (
              "OCSP check required but disabled - "
                + "SIGNATURES CREATED MAY NOT BE QUALIFIED"
            );
            // Status 7 marks a certificate that passed chain validation but had no OCSP check.
            certStatus = 7;
        }
        return new RevocationResult (
            dateOfCheck,
            encoded,
            ocspBytes,
            signerDescription,
            anchor,
            certStatus
        );
    }

    @Override
    public ChainBuilder getCaCertStore (
        Long sessionId,
        Connection conn
    ) {
        // An injected certStoreSource wins, and sessionId and conn are only passed on to it.
        if (null != certStoreSource) {
            return certStoreSource.getCertStore (sessionId, conn);
        }

        if (null == certStore) {
            certStore = new ChainBuilder (
                getOcspRequester().getCertificateSource()
            );
        }
        return certStore;
    }


    /**
     * Created lazily from the factory's resource loader, so the first call fails if no sign unit factory is
     * set.
     */
    private final OcspClientFactory getOcspRequester() {
        if (null == ocspRequester) {
            ocspRequester = new OcspClientFactory (
                getSignUnitFactory().getResourceLoader()
            );
        }
        return ocspRequester;
    }

    @Override
    public OcspChecker createOcspRequest(java.sql.Connection conn) {
        // Unlike checkRevocation, this uses the inherited getOcspSettings rather than the
        // factory's settings, and it ignores conn.
        return new OcspChecker (
            getOcspRequester().create(),
            ocspSettings.getSettings(),
            ocspSettings.getConnectTimeout(),
            ocspSettings.getReadTimeout(),
            getOcspSettings()
        );
    }

    /**
     * Does nothing and returns null.
     */
    @Override
    protected long[] computeDigestValues (
        byte[] key,
        byte[] signerData,
        byte[][] certificates,
        byte[] content,
        boolean remInner,
        boolean lightVerify
    )
    throws CryptoException
    {
      // Callers receive null instead of an array.
      return null;
    }

    /**
     * Does nothing.
     */
    @Override
    protected void storeSignature(
        byte[] signature,
        byte[] base,
        long[] digestValues,
        String result
    )
    throws CryptoException {
    }

    private final SignUnitFactoryBase getSignUnitFactory() {
        // Fails with a named NullPointerException instead of returning null, so the lazy getters
        // above report the missing factory.
        if (null == signUnitFactory) {
            throw new NullPointerException ("No sign unit factory available");
        }
        return signUnitFactory;
    }
}
