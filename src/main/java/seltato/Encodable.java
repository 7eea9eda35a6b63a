package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A structure that has an encoded form.
 */
public interface Encodable
{
    /** @return the encoded form */
    byte[] getEncoded() throws IOException;

    /** Writes the encoded form. */
    void writeTo(OutputStream out) throws IOException;
}
