/*
 * Builds the sign unit factory from OCSP settings, a resource loader and an attribute certificate
 * source; it only becomes active after activate is called.
 */
package seltato;

/**
 * Sign unit factory for SecSigner.
 */
public class SecSignerUnit extends SignUnitFactoryBase {

    public SecSignerUnit (
            OcspSettings ocspSettings,
            ResourceLoader loader,
            AttributeCertificateSource attrCertSource
    )
            throws SignException {
        // The resource loader is set after construction; sign units later create their OCSP client
        // factory from it.
        super (ocspSettings, attrCertSource, false, null);
        setResourceLoader (loader);
    }



    /**
     * Activates this factory.
     */
    public void activate() throws SignException {
        setActive (true);
    }


    /**
     * Does nothing
     */
    @Override
    protected void ignoreMessage (String msg) {
    }

}
