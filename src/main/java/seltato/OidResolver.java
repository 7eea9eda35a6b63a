/*
 * Turns object identifier strings into readable names, using a properties bundle picked by
 * language and country. The bundle is a static field, so the first constructor that finds one
 * loads it for the whole process, and later constructors reuse it whatever language they ask for.
 * The static lookups work without any instance, but return only the input or the caller's default
 * until some constructor has loaded a bundle.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OidResolver
{
    
    /***********************************************************************************************
    *  Locals
    ***********************************************************************************************/
    
    private ResourceLoader resourceLoader;

    /**
     * Shared by all instances and by the static lookup methods; once set it is never replaced.
     */
    private static OidProperties bundle;
    

    /***********************************************************************************************
    *  Constructor    
    *
    *  @param  resourceLoader Loader for the OID property resources, may be null.
    *  @param  language Language of the OID resource bundle.
    *  @param  country Country of the OID resource bundle.
    ***********************************************************************************************/                 
    public OidResolver (ResourceLoader resourceLoader, String language, String country)
        throws CryptoException
    {
        this.resourceLoader = resourceLoader;
        
        // The language and country are used only while no bundle exists yet.
        if(null == bundle)
            bundle = findBundle(language, country);
        
        // Construction fails with code 2 when none of the three file names can be loaded.
        if(null == bundle)
            throw new CryptoException(2, "No OID resource bundle "
                    + "found for "+language+"_"+country);
    }   // end: constructor() 

    /**
     * Tries names from most to least specific: language "de" and country "DE" give
     * oid_de_DE.properties, then oid_de.properties, then plain oid.properties, all under
     * seccommerce/pkcs/oid.
     */
    private final OidProperties findBundle(String language, String country)
    {
        OidProperties result = null;
        
        StringBuffer filename = new StringBuffer();
        filename.append("seccommerce/pkcs/oid/oid");
        filename.append("_");
        filename.append(language);
        filename.append("_");
        filename.append(country);
        filename.append(".properties");
        
        String filenameS = filename.toString();
        
        result = loadBundle(filenameS);
            
        if(null == result)
        {
            filename.setLength(0);
            filename.append("seccommerce/pkcs/oid/oid");
            filename.append("_");
            filename.append(language);
            filename.append(".properties");
            
            filenameS = filename.toString();
            
            result = loadBundle(filenameS);
            
            if(null == result)
            {
                filename.setLength(0);
                filename.append("seccommerce/pkcs/oid/oid");
                filename.append(".properties");
                
                filenameS = filename.toString();
                
                result = loadBundle(filenameS);
                
                if(null == result)
                    Logger.log("oid property filename not found");
            }
        }
        
        return result;
    }

    /**
     * Returns null when loading fails with an IOException, which lets findBundle move on to the
     * next file name.
     */
    private final OidProperties loadBundle(String filename)
    {
        OidProperties result = null;
        
        try
        {
            // The resource loader goes first. If it is missing or returns no bytes, OidProperties
            // is built from the file name instead.
            if(null != resourceLoader)        
            {
                byte[] bytes = resourceLoader.load(filename);
                
                if(null != bytes)
                {
                    InputStream in = new ByteArrayInputStream(bytes);
                    
                    result = new OidProperties(in);
                    Logger.log("load " + filename + " from resource OK"); 
                }
            }
            // no else
            
            if(null == result)
                result = new OidProperties(filename);
        }        
        catch(IOException e)
        {
            // Only IOException is caught here; other exceptions reach the constructor.
            Logger.log(e);
        }
        
        return result;
    }

    public static boolean isLoaded()
    {
        return (null != bundle);
    }
    
    /**
     * Falls back to the identifier string itself when no bundle is loaded or the identifier is not
     * listed.
     */
    public static String lookupOid(String oid)
    {
        String result = null;
        
        if(null != bundle)
            result = bundle.getProperty(oid);

        if(null == result)
            result = oid;

        return result;
    }

    /**
     * Like lookupOid, but returns the caller's default instead of the identifier, including when
     * no bundle is loaded.
     */
    public static String lookupOidWithDefault(String oid, String def)
    {
        String result = def;
        
        if(null != bundle)
            result = bundle.getProperty(oid, def);

        return result;
    }

}   // end: class OidResolver
