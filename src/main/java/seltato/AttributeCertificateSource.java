package seltato;

/**
 * Parses the attribute certificates for a given signature certificate.
 */
public interface AttributeCertificateSource extends OcspConnectionSettings {

    /**
     * Throws SignException when parsing is not possible; SecSignerSignUnit turns that into a null
     * result.
     */
    AttributeCertificate[] parseAttributeCertificates (
        X509Cert signatureCertificate
    )
    throws SignException;
}
