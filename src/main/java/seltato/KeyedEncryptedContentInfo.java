/*
 * Holds a key and IV, stored as given, on an EncryptedContentInfo built with the no-argument
 * constructor, so no sequence is parsed and none of the parsed fields are set.
 */
package seltato;

import java.text.ParseException;

public class KeyedEncryptedContentInfo extends EncryptedContentInfo {
  private byte[] keyBytes;
  private byte[] ivBytes;

  public KeyedEncryptedContentInfo(byte[] keyBytes, byte[] ivBytes) throws ParseException {
    this.keyBytes = keyBytes;
    this.ivBytes = ivBytes;
  }

  public byte[] getKeyBytes() {
    return keyBytes;
  }

  public byte[] getIvBytes() {
    return ivBytes;
  }

}
