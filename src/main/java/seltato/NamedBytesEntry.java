package seltato;

/**
 * Adds no behaviour of its own; every argument is passed unchanged to the superclass.
 */
public class NamedBytesEntry extends EmbeddedFont {

  public NamedBytesEntry(int number, String name, byte[] fontData) {
    super(number, name, fontData);
  }

}
