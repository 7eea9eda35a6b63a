package seltato;

/**
 * A signature that is fed with data and verified against a reference signature.
 */
public
interface SignatureState {

  /**
   * Data may be supplied in several calls before verify.
   */
  void update (
    byte [] data
  )
  throws SignatureException, CryptoException;

  /**
   * Compares the data supplied so far with the reference signature.
   */
  boolean verify (
    SignatureData refSignature
  )
  throws SignatureException, CryptoException;

  boolean isValid();

  String getName();

  int getVersion();

  int getLength();

}
