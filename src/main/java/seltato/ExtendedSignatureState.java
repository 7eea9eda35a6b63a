package seltato;

/**
 * Extends {@link SignatureState} with further data input, checking and state queries.
 */
public
interface ExtendedSignatureState extends SignatureState {

  /**
   * Adds more data; together with checkAgainst it mirrors update and verify.
   */
  void appendData(byte [] data)
  throws SignatureException, CryptoException;

  boolean checkAgainst (SignatureData refSignature)
  throws SignatureException, CryptoException;

  boolean isComplete();

  String getDescription();

  int getMaxLength();

  int getMinLength();

  /**
   * Unlike the other state queries, this can throw CryptoException.
   */
  boolean isExpired()
  throws CryptoException;
}
