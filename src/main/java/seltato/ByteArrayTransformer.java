package seltato;

/**
 * Transforms a byte array.
 */
public interface ByteArrayTransformer {

/**
 * Transforms the given byte array.
 * @param input the byte array to be converted
 * @param dataType a datatype identifier
 * @return the converted byte array
 * @exception CryptoException on error to convert the byte array
 */
public byte[] transform(
  byte[] input,
  byte dataType
)
throws CryptoException;
}//interface ByteArrayTransformer
