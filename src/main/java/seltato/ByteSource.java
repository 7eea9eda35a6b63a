package seltato;

/**
 * Interface that provides the method
 *<br><code>getEncoded</code>
 * needed to retrieve an (encoded) byte array from an object.
 */
public
interface ByteSource {

  /**
   * Returns a byte array containing the encoded data
   */
  public
  byte[] getEncoded()
  throws SignatureException, CryptoException;

}
