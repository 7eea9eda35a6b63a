package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.util.Hashtable;

/**
 * Makes what the OCSP checks of a sign unit need from the resources of its factory: the trusted CA certificates
 * and the OCSP responder cache.
 */
public class OcspClientFactory
{
    /** Name of the resource holding the trusted CA certificates (DER or PEM, one or more, or PKCS#7). */
    public static final String CA_CERTIFICATES = "cacerts";

    private final ResourceLoader loader;

    /**
     * @param loader loads the resources of the sign unit factory
     */
    public OcspClientFactory(ResourceLoader loader)
    {
        this.loader = loader;
    }

    /**
     * @return an empty responder cache; the responders are then taken from the certificates' own extensions
     */
    public Hashtable<CertSelector, OcspResponderInfo> create()
    {
        return new Hashtable<>();
    }

    /**
     * Loads the resource {@link #CA_CERTIFICATES}; each certificate in it becomes a trust anchor. A resource that
     * is missing or cannot be read is logged and gives a store without trust anchors, so no chain validates.
     *
     * @return the known certificates
     */
    public CertificateStatusCodes getCertificateSource()
    {
        CertificateStatusCodes store = new CertificateStatusCodes();
        try
        {
            byte[] data = loader.load(CA_CERTIFICATES);
            if (null == data)
                throw new IOException("resource " + CA_CERTIFICATES + " not found");
            for (java.security.cert.Certificate cert : CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(data)))
                store.addTrustAnchor(new X509Cert(cert.getEncoded()));
        }
        catch (IOException | GeneralSecurityException e)
        {
            Logger.error("No trusted CA certificates: " + e.getMessage());
        }
        return store;
    }
}
