package seltato;

/**
 * Interface that provides the method
 * <pre>
 * boolean isValidNow()
 * </pre>
 * needed to check the validity of an object.
 */
public
interface ValidityCheckable extends SignerMarker {

  /**
   * Returns true if valid.
   */
  boolean isValidNow()
  throws SignatureException, CryptoException;

}
