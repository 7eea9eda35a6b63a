/*
 * Receives each produced signature together with its digest value and algorithm.
 */
package seltato;

import java.beans.PropertyVetoException;

public interface SignatureCallback {

    public void onSignatureProduced(byte[] digestValue, byte[] signature, byte[] algorithm)
    throws PropertyVetoException;

}
