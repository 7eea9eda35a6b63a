package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * A class for handling ContentInfos defined in RFC 2630
 *                 Cryptographic Message Syntax as specified in RFC 5652
 *  to read, create and modify them.
 * <P>
 * <TT>
 * <br>ContentType ::= OBJECT IDENTIFIER
 * <br> 
 * <br>ContentInfo ::= SEQUENCE {
 * <br>&nbsp;&nbsp;contentType ContentType,
 * <br>&nbsp;&nbsp;content [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
 * </TT>
 */
public class ContentInfo extends Asn1Object implements Encodable {

  //contentInfo ::= SEQUENCE {
  protected DerSequence contentSeq;
  //  contentType ContentType,
  private ObjectIdentifier contentType;
  //  content [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
  private Asn1Object content;
  //The parsed result of content
  private Asn1Object parsedContent;
  private boolean isBerEncoded;

  /**
   * creates a new ContentInfo.
   * @param contentType the content type of the data
   * @param content the content to be added.
   * @throws ParseException if content parsing fails
   */
  public ContentInfo(ObjectIdentifier contentType, Asn1Object content) throws ParseException {
    this(contentType, content, true);
  }

  /**
   * constructs a ContentInfo.
   * @param contentType the content type of the data
   * @param content the content to be added.
   * @param berEncodedIn true, if the ContentInfo to be constructed
   *                 is BER-encoded
   * @throws ParseException if content parsing fails
   */
  private ContentInfo(ObjectIdentifier contentType, Asn1Object content, boolean berEncodedIn) throws ParseException {
    contentSeq = new DerSequence(true);
    this.contentType = contentType;
    this.content = content;
    isBerEncoded = berEncodedIn;

    contentSeq.add(this.contentType);
    if (this.content != null) {
      contentSeq.add(new Asn1Tagged(this.content, 0, !isBerEncoded));
    }
    parseContent();
  }

  /**
   * reades a ContentInfo from bin.
   * @param contentInfoObj the contentInfo in an Asn1Object.
   * @throws ParseException if the object could not be parsed
   */
  public ContentInfo(DerSequence contentInfoObj) throws ParseException {
    init(contentInfoObj, true);
  }

  /**
   * reads a ContentInfo from a DerSequence already read.
   * @param contentSeq the ContentInfo sequence to be read.
   * @param isBer true, if the contentSeq was BER-encoded.
   * @throws ParseException if the object could not be parsed
   */
  protected ContentInfo(DerSequence contentSeq, boolean isBer) throws ParseException {
    init(contentSeq, isBer);
  }

  /**
   * reades a ContentInfo from is.
   * @param is an InputStream to read the contentInfo from
   * @throws ParseException if the object could not be parsed
   * @throws IOException if reading fails
   */
  public ContentInfo(InputStream is) throws ParseException, IOException {
    this(is, true);
  }

  private ContentInfo(InputStream is, boolean isBer) throws ParseException, IOException {
    Asn1Object contentInfoObj = Asn1Reader.read(is);
    if (false == contentInfoObj instanceof DerSequence) {
      throw new ParseException("Invalid ContInfo class: " + contentInfoObj.getClass().getName(), 0);
    }
    init((DerSequence) contentInfoObj, isBer);
  }

  private final void init(DerSequence contentInfoSeq, boolean isBer) throws ParseException {
    this.contentSeq = contentInfoSeq;
    isBerEncoded = isBer;
    reparse();
  }

  /**
   * returns true, if this ContentInfo is BER-encoded.
   * @return true, if this ContentInfo is BER-encoded
   */
  public boolean isBer() {
    return isBerEncoded;
  }

  /**
   * reads the object from der.
   * @throws ParseException if content parsing fails
   */
  public void reparse() throws ParseException {
    contentType = (ObjectIdentifier) contentSeq.get(0);
    if (getSeqSize() > 1) {
      if (isBerEncoded) {
        content = ((Asn1Tagged) contentSeq.get(1)).getObject();
      }
      else {
        content = ((Asn1Tagged) contentSeq.get(1)).getObject(16);
      }
    }
    parseContent();
  }

  private final void parseContent() throws ParseException {
    if (content == null) {
      return;
    }
    try {
      if (contentType.matches(ObjectIdentifier.SIGNED_DATA)) {
        if (content instanceof SignedData) {
          parsedContent = content;
        }
        else if (content instanceof OtherContent) {
          parsedContent = content;
        }
        else {
          parsedContent = new SignedData((DerSequence) content, isBerEncoded);
          ((SignedData) parsedContent).parse();
        }
      }
      else if (contentType.matches(ObjectIdentifier.DIGESTED_DATA)) {
        if (content instanceof DigestedData) {
          parsedContent = content;
        }
        else {
          parsedContent = new DigestedData((DerSequence) content);
        }
      }
      else if (contentType.matches(ObjectIdentifier.ENCRYPTED_DATA)) {
        if (content instanceof EncryptedContentInfo) {
          parsedContent = content;
        }
        else {
          parsedContent = new EncryptedContentInfo((DerSequence) content);
        }
      }
      else if (contentType.matches(ObjectIdentifier.RAW_CONTENT)) {
        parsedContent = new RawContent(content.getEncoded());
      }
      else {
        parsedContent = content;
      }
    }
    catch (Exception ex) {
      Logger.error(ex);
      parsedContent = content;
    }
  }

  /**
   * returns the contentType of contentInfo.
   * @return the contentType of contentInfo
   */
  public ObjectIdentifier getContentType() {
    return contentType;
  }

  /**
   * returns the content of contentInfo.
   * @return the content of contentInfo
   */
  public Asn1Object getContent() {
    return content;
  }

  /**
   * returns the content bytes of contentInfo.
   * If the content is an OCTET, the payload of the OCTET is returned,
   * otherwise the encoded content
   * @return the content of contentInfo or null, if no content
   * @throws IOException 
   */
  public byte[] getContentBytes() throws IOException {
    if (content == null) {
      return null;
    }
    byte[] contentBin = null;
    if (content instanceof OctetString) {
      contentBin = ((OctetString) content).getOctets();
    }
    else {
      contentBin = content.getEncoded();
    }
    return contentBin;
  }

  /**
   * returns the parsed content of contentInfo.
   * The parsing of the data depends on the content type.
   * @return the parsed content of contentInfo
   */
  public Asn1Object getParsedContent() {
    return parsedContent;
  }

  private final int getSeqSize() throws ParseException {
    return contentSeq.size();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte[] getEncoded() throws IOException {
    return contentSeq.getEncoded();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeTo(OutputStream os) throws IOException {
    contentSeq.writeTo(os);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLength() {
    return contentSeq.getLength();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getDerLength() {
    return contentSeq.getDerLength();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toStringIndented(String indent, boolean addLeftSpace) throws ParseException {
    return toStringIndented(indent, addLeftSpace, true);
  }

  /**
   * returns the String representation of a ContentInfo. contentInfo ::= SEQUENCE {
   *  contentType ContentType,
   *  content [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
   * @param indent the String to indent the display
   * @param addLeftSpace add a space in front of an
   *          inner field; for arrays
   * @param genUnicodeOutput generate also output in Unicode, otherwise just
   *          ASCII over String
   * @return a String representation of the ContentInfo
   * @throws ParseException if an object in the ContentInfo could not be parsed
   */
  public String toStringIndented(String indent, boolean addLeftSpace, boolean genUnicodeOutput)
      throws ParseException {
    String subIndend = indent + "    ";
    String subIndend2 = indent + "        ";
    StringBuffer sb = new StringBuffer();
    if (addLeftSpace) {
      sb.append(indent);
    }
    sb.append("{\n");
    //  contentType ContentType,
    sb.append(subIndend + "content type = " + getContentType().toString() + '\n');
    if (getContent() != null) {
      sb.append(subIndend + "content =\n");
      //If the content is an OCTET, it may be raw content. So display this way.
      if (getParsedContent() instanceof OctetString) {
        sb.append(((OctetString) getParsedContent()).toStringIndented(subIndend2, true, genUnicodeOutput) + '\n');
      }
      else if (getParsedContent() instanceof SignedData) {
        sb.append(((SignedData) getParsedContent()).toStringIndented(subIndend, true, genUnicodeOutput) + '\n');
      }
      else {
        sb.append(getParsedContent().toStringIndented(subIndend, true) + '\n');
      }
    }
    sb.append(indent);
    sb.append("}");
    return sb.toString();
  }
}
