package seltato;

/**
  * This interface identifies objects that have an issuer name, serial text, and description.
  */
public interface Labeled
{
  /**
   * Labeled: an issuer name, a serial number as text, and a description.
   */
  String getIssuerName();
  String getSerialText();
  String getDescription();

} // interface Labeled
