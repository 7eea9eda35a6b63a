package seltato;

import java.io.IOException;

/**
 * Loads a resource by its name, e.g. from an application's own store; handed in by the caller.
 */
public interface ResourceLoader
{
    /**
     * @param name the resource's path name
     * @return its bytes, or null if it is not found
     * @throws IOException when it cannot be read
     */
    byte[] load(String name) throws IOException;
}
