/*
 * Parses every element of a counter signature attribute's value set as a SignerInfo, passing true
 * as its second argument, and keeps them in set order. format prints the attribute type, then each
 * signer info under a "counter signature =" label, indented four more spaces.
 */
package seltato;

import java.text.ParseException;
import java.util.LinkedList;

public class CounterSignatures extends Asn1Attribute {
  private SignerInfo[] signerInfos;

  protected CounterSignatures(DerSequence signerInfoSet) throws ParseException {
    super(new ObjectIdentifier(ObjectIdentifier.COUNTER_SIGNATURE), signerInfoSet);

    // An empty set leaves signerInfos as an empty array, not null.
    LinkedList list = new LinkedList();

    for (int i = 0; i < signerInfoSet.size(); i++) {
      DerSequence signerInfo = (DerSequence) signerInfoSet.get(i);

      list.add(new SignerInfo(signerInfo, true));
    }

    signerInfos = (SignerInfo[]) list.toArray(new SignerInfo[list.size()]);
  }

  public SignerInfo[] getSignerInfos() {
    return signerInfos;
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

    for (int i = 0; i < signerInfos.length; i++) {
      buff.append(inc + "counter signature = " + '\n');
      buff.append(signerInfos[i].format(inc, true) + "\n");
    }

    buff.append(indentStr + "}");
    return buff.toString();
  }
}
