/*
 * Subclass that adds nothing, passing font type, name and bytes to its superclass.
 */
package seltato;

public class NamedBytesEntry extends EmbeddedFont {

  public NamedBytesEntry(int fontType, String name, byte[] fontData) {
    super(fontType, name, fontData);
  }

}
