/*
 * Wraps a content time stamp attribute whose value set must hold exactly one element, a sequence
 * that is parsed into an EmbeddedTimeStamp. Parsing happens in the constructor, so a constructed
 * object holds its time stamp. format prints the attribute type and the time stamp inside braces,
 * each indented four more spaces.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class ContentTimeStamp extends Asn1Attribute {
  private EmbeddedTimeStamp timeStamp;

  public ContentTimeStamp(DerSequence contentTimeStampSet) throws ParseException {
    super(new ObjectIdentifier(ObjectIdentifier.CONTENT_TIME_STAMP), contentTimeStampSet);

    if (contentTimeStampSet.size() != 1) {

      Logger.debug("contentTimeStampSet = " + contentTimeStampSet);
      throw new ParseException("ContentTimeStamp attribute shall have only one value.", 0);
    }

    try {
      timeStamp = new EmbeddedTimeStamp((DerSequence) contentTimeStampSet.get(0));
    } catch (IOException e) {
      Logger.error(e);
      // An IOException from the time stamp parse is reported as a ParseException at offset 0, so
      // callers handle one exception type.
      throw new ParseException("IOExceptioin in ContentTimeStamp attribute: " + e.getMessage(), 0);
    }
  }

  public EmbeddedTimeStamp getTimeStamp() {
    return timeStamp;
  }

  @Override
  public String format(String indentStr, boolean withHeader) throws ParseException {
    String inc = indentStr + "    ";
    StringBuffer buff = new StringBuffer();

    if (withHeader) {
      buff.append(indentStr);
    }

    buff.append("{\n");
    buff.append(getAttributeType().format(inc, true) + '\n');
    buff.append(timeStamp.format(inc, true) + "\n");
    buff.append(indentStr + "}");

    return buff.toString();
  }
}
