package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/*
   The ASN.1 syntax of the parsed structure:

       TBSCertList  ::=  SEQUENCE  {
            version                 Version OPTIONAL,   -- if present, MUST be v2
            signature               AlgorithmIdentifier,
            issuer                  Name,
            thisUpdate              Time,
            nextUpdate              Time OPTIONAL,
            revokedCertificates     SEQUENCE OF SEQUENCE  {
                 userCertificate         CertificateSerialNumber,
                 revocationDate          Time,
                 crlEntryExtensions      Extensions OPTIONAL     -- if present, version MUST be v2
                                     } OPTIONAL,
            crlExtensions           [0]  EXPLICIT Extensions OPTIONAL -- if present, version MUST be v2
                                }
 */
public class TbsCertList extends Asn1Object implements Encodable
{
  //------------------------------------------------------------------------------------------------------------------
  /**
    * Constructs a new TBSCertList in ASN form.
    * 
    * @param sequence A sequence which must be in the original encoding.
    */
  public TbsCertList (DerSequence sequence)
    throws ParseException
  {
    this.sequence = sequence; 

    parse();

  } // TbsCertList (ASN.1)
  
  //------------------------------------------------------------------------------------------------------------------
  private DerSequence sequence = null;
  private ArrayList<Extension> extensions = new ArrayList<>();

  private BigInteger                  version           = BigInteger.valueOf(0);
  private AlgorithmIdentifier         signatureAlgorithm;
  private DistinguishedName           issuer;
  private Date                        thisUpdate;
  private Date                        nextUpdate;
  private DerSequence                 revokedCertificates;

  //------------------------------------------------------------------------------------------------------------------
  /**
    * Parses the TBSCertList from the sequence.
    */
  public void parse() 
    throws ParseException
  {
    int pos = 0;
    // Version is optional; if it is absent, the first element is the signature algorithm and
    // version stays 0, which means v1.
    Asn1Object object = sequence.get (pos);
    if (object instanceof Asn1Integer) 
    {
      version = ((Asn1Integer) object).getValue();
      pos++;
    }
    signatureAlgorithm = new AlgorithmIdentifier ((DerSequence) sequence.get (pos++));
    issuer             = new DistinguishedName ((DerSequence) sequence.get (pos++));

    thisUpdate         = ((Asn1Time) sequence.get (pos++)).getDate();
    // nextUpdate is optional and is detected by its type; at this point the sequence must have an
    // element at pos, or get may fail.
    object = sequence.get (pos);
    if (object instanceof Asn1Time) 
    {
      nextUpdate = ((Asn1Time) object).getDate();
      pos++;
    }
    // Revoked entries are optional; any DerSequence in this position is taken to be the revoked
    // list.
    if (pos < sequence.size())
    {
      object = sequence.get (pos);
      if (object instanceof DerSequence)
      {
        revokedCertificates   = (DerSequence) object; 
        pos++;
      }
    }
    // Extensions are parsed only for version above 0 (v2); for a v1 list, a trailing tagged
    // element is ignored.
    if (version.intValue() > 0 && pos < sequence.size()) 
    {
      Asn1Object tag = sequence.get (pos);
      if (tag instanceof Asn1Tagged) 
      {
        int i = 0;
        try 
        {
          DerSequence extensionSequence = (DerSequence) ((Asn1Tagged) tag).getContent();
          for (i = 0; i < extensionSequence.size(); i++) 
          {
            Extension extension = 
              Extension.parse ((DerSequence) extensionSequence.get (i));
            extensions.add (extension);
          }
        } 
        catch (IOException ex) 
        {
          // The error offset is the index of the extension that failed, not a byte offset.
          throw new ParseException ("Cannot parse certificate extension:  " + ex.getMessage(), i);
        }
      }
    }

  } // parse

  //------------------------------------------------------------------------------------------------------------------
  public BigInteger getVersion()
  {
    return version;
  }

  //------------------------------------------------------------------------------------------------------------------
  public AlgorithmIdentifier getSignatureAlgorithm()
  {
    return signatureAlgorithm;
  }

  //------------------------------------------------------------------------------------------------------------------
  public DistinguishedName getIssuer()
  {
    return issuer;
  }

  //------------------------------------------------------------------------------------------------------------------
  public Date getThisUpdate()
  {
    return thisUpdate;
  }

  //------------------------------------------------------------------------------------------------------------------
  public Date getNextUpdate()
  {
    return nextUpdate;
  }

  //------------------------------------------------------------------------------------------------------------------
  /** 
    * Returns the raw encoded form of the internal data.
    */
  @Override
  public byte[] getEncoded() 
    throws IOException
  {
    return sequence.getEncoded();
  }

  //------------------------------------------------------------------------------------------------------------------
  /** 
    * Writes a structure using the raw encoded form of the internal data.
    */
  @Override
  public void writeTo (OutputStream outputStream)
    throws IOException
  {
    sequence.writeTo (outputStream);

  } // writeTo

  //------------------------------------------------------------------------------------------------------------------
  /**
    * Returns the byte offset in an enclosing DER encoded structure where this value starts. 
    */
  @Override
  public long getStartPosition()
  {
    return sequence.getStartPosition();
  }

  //------------------------------------------------------------------------------------------------------------------
  /**
    * Returns the byte offset in an enclosing DER encoded structure where this value ends. 
    */
  @Override
  public long getEndPosition()
  {
    return sequence.getEndPosition();
  }

  //------------------------------------------------------------------------------------------------------------------
  /**
    * Converts the structure to a human-readable string.
    */
  @Override
  public String format (String indent, boolean indentFirst)
    throws ParseException
  {
    String ind = indent + "    ";
    String ind2 = indent + "        ";
    StringBuffer buffer  = new StringBuffer();
    if (indentFirst) buffer.append (indent);
    buffer.append ("{\n");

    buffer.append (ind + "version = ");
    // The stored version counts from zero, so a value of 1 prints as "v2".
    buffer.append ("v" + (getVersion().intValue() + 1) + '\n');

    buffer.append (ind + "signature =\n");
    buffer.append (getSignatureAlgorithm().format (ind, true) + '\n');

    buffer.append (ind + "issuer =\n");
    buffer.append (getIssuer().format (ind, true) + '\n');

    buffer.append (ind + "this update = ");
    buffer.append (getThisUpdate() + "\n");

    buffer.append (ind + "next update = ");
    // An absent nextUpdate prints as "null".
    buffer.append (getNextUpdate() + "\n");

    if (revokedCertificates != null) 
    {
      buffer.append (ind + "revoked certificates =\n");
      buffer.append (revokedCertificates.format (ind, true) + '\n');
    }

    buffer.append (ind + "extensions = \n");
    buffer.append (ind + "{\n");
    Iterator it = extensions.iterator();
    while (it.hasNext()) 
    {
      Extension extension = (Extension) it.next();
      buffer.append (extension.getOid().format (ind2, true));
      buffer.append (" = ");
      buffer.append (extension.format (ind2, false) + '\n');
    }
    buffer.append (ind + "}\n");

    buffer.append (indent);
    buffer.append ("}");
    return buffer.toString();
  }

} // class TbsCertList
