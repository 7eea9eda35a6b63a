/*
 * Callback that runs after a document is signed, with the signer and context.
 */
package seltato;

import java.beans.PropertyVetoException;

public
interface SignEventListener extends SignListenerBase {
  void onSigned(
    SignUnitBase signer,
    SignedDocument sdoc,
    SignContext signContext
  ) throws PropertyVetoException;
}
