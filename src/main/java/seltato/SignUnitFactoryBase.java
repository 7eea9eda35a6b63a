package seltato;

/**
 * Base of the factories of sign units: holds the OCSP settings and the resource loader the units use, and
 * whether the factory is active; units sign only while it is.
 */
public abstract class SignUnitFactoryBase
{
    private final OcspSettings ocspSettings;

    private ResourceLoader loader;

    private boolean active;

    /**
     * @param ocspSettings the OCSP settings of the units' checks, or null
     * @param attrCertSource the attribute certificate source; the units are given theirs themselves
     * @param active whether the factory starts active
     * @param loader loads the resources the units need (see {@link OcspClientFactory}), or null to set it later
     */
    protected SignUnitFactoryBase(OcspSettings ocspSettings, AttributeCertificateSource attrCertSource,
        boolean active, ResourceLoader loader)
    {
        this.ocspSettings = ocspSettings;
        this.active = active;
        this.loader = loader;
    }

    /**
     * @param loader loads the resources the units need
     */
    protected void setResourceLoader(ResourceLoader loader)
    {
        this.loader = loader;
    }

    /**
     * @param active whether units of this factory may sign
     */
    protected void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * @return whether units of this factory may sign
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * @return the OCSP settings of the units' checks, or null
     */
    public OcspSettings getOcspSettings()
    {
        return ocspSettings;
    }

    /**
     * @return the loader of the resources the units need, handed to {@link OcspClientFactory}
     */
    public ResourceLoader getResourceLoader()
    {
        return loader;
    }

    /**
     * Receives a message that the factory does not act upon.
     *
     * @param msg the message
     */
    protected abstract void ignoreMessage(String msg);
}
