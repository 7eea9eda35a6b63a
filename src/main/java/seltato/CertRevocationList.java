/*
 * Wraps a DER-encoded certificate revocation list (CRL). The constructor keeps the whole sequence,
 * parses its first element into a TbsCertList, and picks a digest object that matches the
 * signature algorithm in its second element. Encoding, stream output and byte positions all pass
 * through to the kept sequence, so the original bytes are reproduced rather than re-encoded. The
 * human-readable form shows only the TbsCertList part.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/*
   The ASN.1 syntax of the parsed structure:

       CertificateList  ::=  SEQUENCE  {
            tbsCertList          TBSCertList,
            signatureAlgorithm   AlgorithmIdentifier,
            signatureValue       BIT STRING  }
 */
public class CertRevocationList extends Asn1Object implements Encodable
{
  //------------------------------------------------------------------------------------------------------------------
  /**
    * Constructs a new CRL in ASN form.
    */
  public CertRevocationList (DerSequence sequence)
    throws ParseException
  {
    // This must be assigned before createDigest runs, because createDigest reads element 1 of this
    // sequence.
    encodedCrl = sequence;      

    // Parse sequence
    Asn1Object element = sequence.get (0);
    // A first element that is not a DerSequence raises a ClassCastException, which is not
    // converted to a ParseException.
    tbsCertList = new TbsCertList ((DerSequence) element);

    // An unrecognised signature algorithm makes the constructor fail with a ParseException, so no
    // CertRevocationList exists for such input.
    digest = createDigest();

  } // CertRevocationList

  //------------------------------------------------------------------------------------------------------------------
  private ObjectIdentifier hashOid;
  /**
   * This is assigned only when the signature algorithm is RSASSA_PSS; for every other algorithm it
   * stays null.
   */
  private DigestInfo       digestInfo;

  private Asn1Value   placeholder = null;
  private TbsCertList tbsCertList = null;
  /**
   * This holds the complete CertificateList (tbsCertList, signatureAlgorithm, signatureValue);
   * every encoding and position method reads from it.
   */
  private DerSequence encodedCrl  = null;

  //------------------------------------------------------------------------------------------------------------------
  private Certificate createDigest ()
    throws ParseException
  {
    // parsing the AlgorithmIdentifier
    AlgorithmIdentifier algId = null;
    // Any failure here becomes a ParseException at offset 0 after it is logged: a missing element
    // 1, an element that is neither an AlgorithmIdentifier nor a DerSequence, or an
    // AlgorithmIdentifier that cannot be parsed.
    try
    {
      Asn1Object element = encodedCrl.get (1);
      // Element 1 may already be parsed as an AlgorithmIdentifier; otherwise it is built from the
      // raw sequence.
      if (element instanceof AlgorithmIdentifier)
      {
        algId = (AlgorithmIdentifier) element;
      }
      else
      {
        algId = new AlgorithmIdentifier ((DerSequence) element);
      }
    }
    catch (Exception ex)
    {
      Logger.error (ex);
      throw new ParseException ("Could not parse hash algorithm used by this CRL: " + ex, 0);
    }

    // This also stores the signature OID in the hashOid field as a side effect, before the digest
    // is chosen.
    hashOid = algId.getAlgorithm();
    Certificate digest = null;
    // For RSASSA_PSS the hash comes from the algorithm parameters rather than from the OID itself;
    // every other branch maps a fixed signature OID straight to a digest class.
    if (hashOid.matches (ObjectIdentifier.RSASSA_PSS))
    {
      // Inside this branch, hashOid refers to this local null variable and not to the field, so
      // the DigestInfo below receives null.
      ObjectIdentifier hashOid = null;
      Asn1Object alg = algId.getParameters();
      if (alg instanceof DigestInfo)
      {
        digestInfo = (DigestInfo) alg;
      }
      else
      {
        digestInfo = new DigestInfo ((DerSequence) alg, hashOid);
      }
      // The digest is created from the hash OID carried in the PSS parameters.
      digest = DigestFactory.create (digestInfo.getAlgorithmOid());
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.SHA1_WITH_RSA))
    {
      digest = new Digester();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.SHA224_WITH_RSA))
    {
      digest = new Sha224Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.SHA256_WITH_RSA))
    {
      digest = new Sha256Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.SHA384_WITH_RSA))
    {
      digest = new Sha384Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.SHA512_WITH_RSA))
    {
      digest = new Sha512Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.SHA3_224_WITH_RSA))
    {
      digest = new Sha3_224Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.SHA3_256_WITH_RSA))
    {
      digest = new Sha3_256Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.SHA3_384_WITH_RSA))
    {
      digest = new Sha3_384Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.SHA3_512_WITH_RSA))
    {
      digest = new Sha3_512Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.MD5_WITH_RSA))
    {
      digest = new Md5Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.SHA512_224_WITH_RSA))
    {
      digest = new Sha512_224Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.SHA512_256_WITH_RSA))
    {
      digest = new Sha512_256Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.MD2_WITH_RSA))
    {
      digest = new Md2Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.ECDSA_SHA512))
    {
      // The ECDSA OIDs map to the same digest classes as their RSA counterparts; for example,
      // ECDSA_SHA512 and SHA512_WITH_RSA both yield Sha512Digest.
      digest = new Sha512Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.ECDSA_SHA224))
    {
      digest = new Sha224Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.ECDSA_SHA256))
    {
      digest = new Sha256Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.ECDSA_SHA384))
    {
      digest = new Sha384Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.ECDSA_SHA3_512))
    {
      digest = new Sha3_512Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.ECDSA_SHA3_224))
    {
      digest = new Sha3_224Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.ECDSA_SHA3_256))
    {
      digest = new Sha3_256Digest();
      return digest;
    }
    else if (hashOid.matches (ObjectIdentifier.ECDSA_SHA3_384))
    {
      digest = new Sha3_384Digest();
      return digest;
    }
    else
    {
      // This is reached for any OID not matched above, and the message embeds the string form of
      // algId.
      throw new ParseException ("Unknown hash algorithm used by this CRL: " + algId, 0);
    }

  } // createDigest

  //------------------------------------------------------------------------------------------------------------------
  private Certificate digest;

  //------------------------------------------------------------------------------------------------------------------
  /**
    * Returns the TbsCertList, which contains version, issuer, signature, revocation list.
    */
  public TbsCertList getTbsCertList()
  {
    // This is the object parsed in the constructor, so it is non-null whenever construction
    // succeeded.
    return tbsCertList;
  }

  //------------------------------------------------------------------------------------------------------------------
  /** 
    * Returns the raw encoded form of the data.
    */
  @Override
  public byte[] getEncoded()
  {
    // These are the bytes of the sequence supplied at construction, including the signature value.
    return encodedCrl.getEncoded();
  }

  //------------------------------------------------------------------------------------------------------------------
  /** 
    * Writes a CRL's DER form to the given stream.
    */
  @Override
  public void writeTo (OutputStream outputStream)
    throws IOException
  {
    encodedCrl.writeTo (outputStream);

  } // writeTo

  //------------------------------------------------------------------------------------------------------------------
  /**
    * Returns the byte offset in an enclosing DER encoded structure where this value starts. 
    */
  @Override
  public long getStartPosition()
  {
    return encodedCrl.getStartPosition();
  }

  //------------------------------------------------------------------------------------------------------------------
  /**
    * Returns the byte offset in an enclosing DER encoded structure where this value ends. 
    */
  @Override
  public long getEndPosition()
  {
    return encodedCrl.getEndPosition();
  }

  //------------------------------------------------------------------------------------------------------------------
  /**
    * Converts the structure to a human-readable string.
    */
  @Override
  public String format (String indent, boolean indentFirst)
    throws ParseException
  {
    // Nested content is indented four spaces deeper; only the TbsCertList is printed, and the
    // signature algorithm and signature value are left out.
    String ind = indent + "    ";
    StringBuffer buffer  = new StringBuffer();
    if (indentFirst) buffer.append (indent);
    buffer.append ("{\n");

    buffer.append (getTbsCertList().format (ind, true) + '\n');

    buffer.append (indent + "}");
    return buffer.toString();
  }

} // class CertRevocationList
