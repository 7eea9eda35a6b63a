/*
 * Parses an encrypted content info sequence, then decrypts or encrypts its content. parse() runs
 * from the constructor and fills contentType, algorithmType, the IV or the PBE salt and iteration
 * count, the RC2 effective key bits and the encrypted bytes; decrypt and encrypt then read those
 * fields. Each of them builds a cipher from the type, fixes the key length, derives or checks the
 * key and streams the data through. Encoding, length, offset and formatting come from the sequence
 * as parsed, not from any later encryption.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

public class EncryptedContentInfo extends Asn1Object implements Encodable {
  protected DerSequence contentInfo;
  protected byte[] encryptedContent;
  protected ObjectIdentifier contentType;
  protected byte[] iv;

  private Integer effectiveKeyBits = null;
  private int iterationCount = 0;
  private byte[] salt = null;
  // 0: 3DES, 1: RC2, 2: PBE with SHA-1 and 40-bit RC2, 3/4/5: AES-128/192/256, 6: PBE with SHA-1 and 3DES
  private int algorithmType = 0;

  public EncryptedContentInfo(DerSequence contentInfo) throws ParseException {
    this.contentInfo = contentInfo;
    parse();
  }

  protected EncryptedContentInfo() {
  }

  protected void parse() throws ParseException {
    // The encrypted content info is the last element, or the one before it when the last element
    // is tagged.
    int i = contentInfo.size() - 1;
    if (contentInfo.get(i) instanceof Asn1Tagged) {
      i--;
    }
    DerSequence encrInfo = (DerSequence) contentInfo.get(i);

    contentType = (ObjectIdentifier) encrInfo.get(0);

    AlgorithmIdentifier ai = new AlgorithmIdentifier((DerSequence) encrInfo.get(1));
    ObjectIdentifier alg = ai.getAlgorithm();

    if (alg.equals(new ObjectIdentifier(ObjectIdentifier.DES_EDE3_CBC))) {
      algorithmType = 0;

      try {
        iv = ((OctetString) ai.getParameters()).getOctets();
      } catch (Exception e) {
        throw new ParseException("3DES IV:" + e.toString(), 0);
      }
    } else if (alg.equals(new ObjectIdentifier(ObjectIdentifier.AES128_CBC))) {
      algorithmType = 3;

      try {
        iv = ((OctetString) ai.getParameters()).getOctets();
      } catch (Exception e) {
        throw new ParseException("AES 128 IV:" + e.toString(), 0);
      }
    } else if (alg.equals(new ObjectIdentifier(ObjectIdentifier.AES192_CBC))) {
      algorithmType = 4;

      try {
        iv = ((OctetString) ai.getParameters()).getOctets();
      } catch (Exception e) {
        throw new ParseException("AES 192 IV:" + e.toString(), 0);
      }

    } else if (alg.equals(new ObjectIdentifier(ObjectIdentifier.AES256_CBC))) {
      algorithmType = 5;

      try {
        iv = ((OctetString) ai.getParameters()).getOctets();
      } catch (Exception e) {
        throw new ParseException("AES 256 IV:" + e.toString(), 0);
      }
    } else if (alg.equals(new ObjectIdentifier(ObjectIdentifier.RC2_CBC))) {
      algorithmType = 1;
      // RC2 parameters are either a sequence of effective key bits followed by the IV, or the IV
      // alone; in the second case effectiveKeyBits stays null.
      Asn1Object parameters = ai.getParameters();
      Asn1Object ivParameter = null;

      if (parameters instanceof DerSequence) {
        DerSequence algIdParms = (DerSequence) parameters;

        effectiveKeyBits = new Integer(((Asn1Integer) algIdParms.get(0))
            .getValue().intValue());
        ivParameter = algIdParms.get(1);
      } else {
        ivParameter = parameters;
      }

      try {
        iv = ((OctetString) ivParameter).getOctets();
      } catch (Exception e) {
        throw new ParseException("RC2 IV:" + e.toString(), 0);
      }
    } else if (alg.equals(new ObjectIdentifier(ObjectIdentifier.PBE_SHA_RC2_40))) {
      algorithmType = 2;

      // PBE parameters are a sequence of salt then iteration count; no IV is stored here, because
      // it is derived from the password in encrypt and decrypt.
      DerSequence pbe = (DerSequence) ai.getParameters();

      try {
        salt = ((OctetString) pbe.get(0)).getOctets();
      } catch (Exception e) {
        throw new ParseException("salt:" + e.toString(), 0);
      }

      iterationCount = ((Asn1Integer) pbe.get(1)).getValue().intValue();
      effectiveKeyBits = 160;
    } else if (alg.equals(new ObjectIdentifier(ObjectIdentifier.PBE_SHA_3DES))) {
      algorithmType = 6;

      DerSequence pbe = (DerSequence) ai.getParameters();

      try {
        salt = ((OctetString) pbe.get(0)).getOctets();
      } catch (Exception e) {
        throw new ParseException("salt:" + e.toString(), 0);
      }

      iterationCount = ((Asn1Integer) pbe.get(1)).getValue().intValue();
    } else {
      // Any other algorithm is rejected here, so decrypt only sees types 0 to 6.
      throw new ParseException(alg.toString() + " not supported", 0);
    }

    Asn1Tagged content = (Asn1Tagged) encrInfo.get(2);

    try {
      OctetString octetStr = (OctetString) content.getObject(4);

      encryptedContent = octetStr.getOctets();
    } catch (IOException e) {
      throw new ParseException("encrContent: " + e.toString(), 0);
    }
  }

  /**
   * algorithm picks the cipher, but the salt, iteration count and effective key bits come from the
   * parsed fields. The IV is passed to the EncryptingStream constructor, and only the ciphertext
   * is returned.
   */
  protected byte[] encrypt(int algorithm, byte[] keyMaterial, byte[] data)
      throws ParseException, CipherException {
    CipherAlgorithm cipherAlgorithm = null;
    TripleDesKey des3 = null;
    Rc2Key rc2Key = null;
    int keyLen = 0;

    // Key lengths in bytes are 24 for 3DES; 16, 24 or 32 for AES-128/192/256; and for RC2 the
    // length comes from an Rc2Key built with effectiveKeyBits. AES leaves cipherAlgorithm null
    // until the key is known.
    if ((algorithm == 0)
        || (algorithm == 6)) {
      des3 = new TripleDesKey();
      cipherAlgorithm = des3;
      keyLen = 24;
    } else if (algorithm == 3) {
      keyLen = 16;
    } else if (algorithm == 4) {
      keyLen = 24;
    } else if (algorithm == 5) {
      keyLen = 32;
    } else {
      rc2Key = new Rc2Key(effectiveKeyBits);
      keyLen = rc2Key.getKeyLength();
      cipherAlgorithm = rc2Key;
    }

    byte[] encrKey = null;

    // For the two PBE types the key material is the password. The IV is derived with id byte 0x02
    // to the cipher's block size, and the key with 0x01 to keyLen. The derived IV replaces the iv
    // field.
    if ((algorithm == 2)
        || (algorithm == 6)) {
      /*
       * key derivation
       */
      iv = PbeKeyDerivation.derive(keyMaterial, (byte) 0x02, salt,
          iterationCount, true, cipherAlgorithm.getBlockSize());
      encrKey = PbeKeyDerivation.derive(keyMaterial, (byte) 0x01, salt,
          iterationCount, true, keyLen);
    } else {
      encrKey = keyMaterial;

      // Longer key material goes through KeyUtils.normalizeKey. Shorter material is kept as it is
      // and fails the length check: a 20-byte key for AES-192 (type 4) throws "!keyLen: 20,4,24".
      if (keyMaterial.length > keyLen) {
        encrKey = KeyUtils.normalizeKey(keyMaterial);
      }

      if (keyLen != encrKey.length) {
        throw new CipherException("!keyLen: " + encrKey.length + ","
            + algorithm + "," + keyLen);
      }
    }

    if ((algorithm == 0)
        || (algorithm == 6)) {
      des3.setEncryptKey(encrKey);
    } else if ((algorithm == 3)
        || (algorithm == 4)
        || (algorithm == 5)) {
      cipherAlgorithm = new AesKey(encrKey);
    } else {
      rc2Key.setEncryptKey(encrKey);
    }

    /*
     * Encrypting content.
     */
    ByteArrayOutputStream encrypted = new ByteArrayOutputStream();

    try {
      EncryptingStream out = new EncryptingStream(encrypted,
          cipherAlgorithm, iv, false, false);

      out.write(data);
      out.close();
    } catch (Exception e) {
      Logger.error(e);
      throw new CipherException("encrypt content: " + e.toString());
    }

    return encrypted.toByteArray();
  }

  /**
   * decrypt content.
   */
  public byte[] decrypt(byte[] keyMaterial) throws CipherException,
      ParseException {
    // Mirrors encrypt, but the cipher is chosen by the parsed algorithmType and the decrypt key
    // setters are used.
    CipherAlgorithm cipherAlgorithm = null;
    TripleDesKey des3 = null;
    Rc2Key rc2Key = null;
    int keyLen = 0;

    if ((algorithmType == 0)
        || (algorithmType == 6)) {
      des3 = new TripleDesKey();
      cipherAlgorithm = des3;
      keyLen = 24;
    } else if (algorithmType == 3) {
      cipherAlgorithm = null;
      keyLen = 16;
    } else if (algorithmType == 4) {
      cipherAlgorithm = null;
      keyLen = 24;
    } else if (algorithmType == 5) {
      cipherAlgorithm = null;
      keyLen = 32;
    } else {
      rc2Key = new Rc2Key(effectiveKeyBits);
      keyLen = rc2Key.getKeyLength();
      cipherAlgorithm = rc2Key;
    }

    byte[] decrKey = null;

    // Same derivation as in encrypt; for the password-based types this replaces any IV held in the
    // field.
    if ((algorithmType == 2)
        || (algorithmType == 6)) {
      iv = PbeKeyDerivation.derive(keyMaterial, (byte) 0x02, salt,
          iterationCount, true, cipherAlgorithm.getBlockSize());

      decrKey = PbeKeyDerivation.derive(keyMaterial, (byte) 0x01, salt,
          iterationCount, true, keyLen);
    } else {
      decrKey = keyMaterial;

      if (keyMaterial.length > keyLen) {
        decrKey = KeyUtils.normalizeKey(keyMaterial);
      }

      if (keyLen != decrKey.length) {
        throw new CipherException("!keyLen: " + decrKey.length + ","
            + algorithmType + "," + keyLen);
      }
    }

    if ((algorithmType == 0)
        || (algorithmType == 6)) {
      des3.setDecryptKey(decrKey);
    } else if ((algorithmType == 3)
        || (algorithmType == 4)
        || (algorithmType == 5)) {
      cipherAlgorithm = new AesKey(decrKey);
    } else {
      rc2Key.setDecryptKey(decrKey);
    }

    /*
     * Decrypting content.
     */
    ByteArrayOutputStream decrypted = new ByteArrayOutputStream();

    // The IV is written ahead of the ciphertext, so the stream gets it as the leading bytes of its
    // input rather than through its constructor.
    DecryptingStream out = new DecryptingStream(decrypted, cipherAlgorithm, false, false);

    try {
      out.write(iv);
      out.write(encryptedContent);
      out.close();
    } catch (Exception e) {
      // Any exception from writing or closing the stream is logged and rethrown as a
      // CipherException.
      Logger.error(e);
      throw new CipherException("decrypt content: " + e.getMessage());
    }

    return decrypted.toByteArray();
  }

  @Override
  public byte[] getEncoded() throws IOException {
    // Returns the parsed sequence's encoding, so content produced by encrypt is not reflected
    // here.
    return contentInfo.getEncoded();
  }

  @Override
  public void encode(OutputStream out) throws IOException {
    contentInfo.encode(out);
  }

  @Override
  public long getLength() {
    return contentInfo.getLength();
  }

  @Override
  public long getOffset() {
    return contentInfo.getOffset();
  }

  @Override
  public String format(String indentStr, boolean withHeader)
      throws ParseException {
    return contentInfo.format(indentStr, withHeader);
  }
}
