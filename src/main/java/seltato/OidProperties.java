package seltato;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The display names of object identifiers, keyed by their dotted form.
 */
public class OidProperties extends Properties
{
    /**
     * Reads the names from a properties stream in UTF-8.
     */
    public OidProperties(InputStream in) throws IOException
    {
        load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * Reads the names from a class path resource.
     *
     * @param resourceName the resource's path, relative to the class path's root
     * @throws FileNotFoundException when there is no such resource
     */
    public OidProperties(String resourceName) throws IOException
    {
        try (InputStream in = OidProperties.class.getClassLoader().getResourceAsStream(resourceName))
        {
            if (in == null)
                throw new FileNotFoundException(resourceName);
            load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }
}
