package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A PDF file read from its bytes: its cross-reference data (tables or
 * streams, over all incremental updates), its objects and its pages.
 * Encrypted files are not supported. As a signature container, its signers
 * are its signatures in the order of {@link #getSignatures()}.
 */
public class PdfDocument implements CmsSignedDataApi
{
   private final byte[] data;

/**
 * The offset of the header; the file's offsets count from there.
 */
   private final int base;

/**
 * The cross-reference entries by object number: {0 (free), next, generation},
 * {1, offset, generation} or {2, object stream number, index}.
 */
   private final HashMap<Integer, int[]> xref = new HashMap<Integer, int[]>();
   private final HashMap<Integer, PdfObject> cache = new HashMap<Integer, PdfObject>();

/**
 * The newest trailer (or cross-reference stream) dictionary.
 */
   private PdfDictionary trailer;
   private ArrayList<PdfDictionary> pageDicts;
   private PdfPage[] pages;

/**
 * The number of revisions: the cross-reference sections read.
 */
   private int revisions;

/**
 * Read a PDF file.
 * @param data The file's bytes.
 * @throws ParseException if the file has no header, no readable
 * cross-reference data, or is encrypted.
 */
   public PdfDocument(byte[] data) throws ParseException
   {
      this.data = data;
      base = indexOf("%PDF-", 0, Math.min(data.length, 1024));
      if (base < 0)
         throw new PdfParseException("No PDF header", 0);
      int startxref = -1;
      for (int i = data.length - 9; i >= base && startxref < 0; i--)
         if (indexOf("startxref", i, i + 1) == i)
            startxref = i;
      if (startxref < 0)
         throw new PdfParseException("No startxref", data.length);
      PdfLexer lexer = new PdfLexer(data, startxref + 9, this);
      int offset = lexer.number();
      // The newest section comes first and wins; older ones only add objects it lacks.
      HashSet<Integer> seen = new HashSet<Integer>();
      while (offset >= 0 && seen.add(offset))
      {
         PdfDictionary section = readXref(offset);
         revisions++;
         if (trailer == null)
            trailer = section;
         PdfElement prev = section.get("Prev");
         offset = prev instanceof PdfNumber ? ((PdfNumber) prev).intValue() : -1;
      }
      if (trailer.get("Encrypt") != null)
         throw new PdfParseException("Encrypted PDF files are not supported", 0);
   }

   private int indexOf(String text, int from, int to)
   {
      byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
      outer:
      for (int i = Math.max(from, 0); i < to && i + t.length <= data.length; i++)
      {
         for (int j = 0; j < t.length; j++)
            if (data[i + j] != t[j])
               continue outer;
         return i;
      }
      return -1;
   }

/**
 * Read one cross-reference section, a table with its trailer or a stream.
 * @return The trailer, or the cross-reference stream's dictionary.
 */
   private PdfDictionary readXref(int offset) throws ParseException
   {
      if (offset < 0 || base + offset >= data.length)
         throw new PdfParseException("Cross-reference offset " + offset + " outside the file", offset);
      PdfLexer lexer = new PdfLexer(data, base + offset, this);
      lexer.skipWhite();
      if (lexer.at("xref"))
      {
         lexer.token();
         while (true)
         {
            lexer.skipWhite();
            if (lexer.at("trailer"))
               break;
            int first = lexer.number();
            int count = lexer.number();
            for (int i = 0; i < count; i++)
            {
               int field2 = lexer.number();
               int gen = lexer.number();
               int type = lexer.token().equals("n") ? 1 : 0;
               xref.putIfAbsent(first + i, new int[] { type, field2, gen });
            }
         }
         lexer.token();
         PdfObject dict = lexer.readObject();
         if (!(dict instanceof PdfDictionary))
            throw new PdfParseException("No trailer dictionary", lexer.pos);
         return (PdfDictionary) dict;
      }
      PdfObject obj = lexer.readIndirect();
      if (!(obj instanceof PdfDictionary) || !"XRef".equals(String.valueOf(((PdfDictionary) obj).get("Type"))))
         throw new PdfParseException("No cross-reference data at offset " + offset, offset);
      PdfDictionary dict = (PdfDictionary) obj;
      byte[] rows = dict.getStreamBytes();
      int[] w = intArray(dict.get("W"));
      PdfElement index = dict.get("Index");
      int[] sections = index == null ? new int[] { 0, ((PdfNumber) dict.get("Size")).intValue() } : intArray(index);
      int rowLen = w[0] + w[1] + w[2];
      int p = 0;
      for (int s = 0; s + 1 < sections.length; s += 2)
         for (int i = 0; i < sections[s + 1] && p + rowLen <= rows.length; i++, p += rowLen)
         {
            // Without a type field every entry is an object at an offset.
            int type = w[0] == 0 ? 1 : field(rows, p, w[0]);
            xref.putIfAbsent(sections[s] + i, new int[] { type, field(rows, p + w[0], w[1]),
                  field(rows, p + w[0] + w[1], w[2]) });
         }
      return dict;
   }

   private static int[] intArray(PdfElement element) throws ParseException
   {
      if (!(element instanceof PdfArray))
         throw new PdfParseException("Array expected instead of " + element, 0);
      float[] values = ((PdfArray) element).toFloatArray();
      int[] result = new int[values.length];
      for (int i = 0; i < values.length; i++)
         result[i] = (int) values[i];
      return result;
   }

   private static int field(byte[] rows, int p, int width)
   {
      int value = 0;
      for (int i = 0; i < width; i++)
         value = (value << 8) | (rows[p + i] & 0xff);
      return value;
   }

/**
 * Return an object by its number; the generation is not checked.
 * @param objNo The object number.
 * @return The object, or a PdfNull if it is free or missing.
 * @throws ParseException if the object cannot be read.
 */
   public PdfElement getObject(int objNo) throws ParseException
   {
      PdfObject obj = cache.get(objNo);
      if (obj != null)
         return obj;
      int[] entry = xref.get(objNo);
      if (entry == null || entry[0] == 0 || entry[0] > 2)
         return new PdfNull();
      if (entry[0] == 1)
      {
         obj = new PdfLexer(data, base + entry[1], this).readIndirect();
         if (obj.getObjectNumber() != objNo)
            throw new PdfParseException("Object " + objNo + " expected at offset " + entry[1], entry[1]);
      }
      else
         obj = readCompressed(objNo, entry[1]);
      cache.put(objNo, obj);
      return obj;
   }

/**
 * Read an object from an object stream, whose header lists pairs of object
 * number and offset (counted from First).
 */
   private PdfObject readCompressed(int objNo, int streamNo) throws ParseException
   {
      PdfElement stream = getObject(streamNo);
      if (!(stream instanceof PdfDictionary))
         throw new PdfParseException("Object stream " + streamNo + " missing", 0);
      PdfDictionary dict = (PdfDictionary) stream;
      byte[] bytes = dict.getStreamBytes();
      if (bytes == null)
         throw new PdfParseException("Object stream " + streamNo + " has no stream", 0);
      PdfLexer lexer = new PdfLexer(bytes, 0, this);
      int n = ((PdfNumber) dict.getResolved("N")).intValue();
      int first = ((PdfNumber) dict.getResolved("First")).intValue();
      for (int i = 0; i < n; i++)
      {
         int num = lexer.number();
         int offset = lexer.number();
         if (num == objNo)
         {
            lexer.pos = first + offset;
            PdfObject obj = lexer.readObject();
            obj.setIdentity(objNo, 0);
            return obj;
         }
      }
      throw new PdfParseException("Object " + objNo + " not in object stream " + streamNo, 0);
   }

   private PdfDictionary getDictionary(PdfDictionary dict, String key) throws ParseException
   {
      PdfElement value = dict.getResolved(key);
      if (!(value instanceof PdfDictionary))
         throw new PdfParseException("No " + key + " dictionary", 0);
      return (PdfDictionary) value;
   }

/**
 * Return the resources for pages that have none of their own: those of the
 * page tree's root, else the interactive form's default resources.
 * @return The resource dictionary, or null if there is none.
 * @throws ParseException if the catalog or page tree cannot be read.
 */
   public PdfDictionary getDefaultResources() throws ParseException
   {
      PdfDictionary root = getDictionary(trailer, "Root");
      PdfElement resources = getDictionary(root, "Pages").getResolved("Resources");
      if (resources instanceof PdfDictionary)
         return (PdfDictionary) resources;
      PdfElement form = root.getResolved("AcroForm");
      if (form instanceof PdfDictionary)
         resources = ((PdfDictionary) form).getResolved("DR");
      return resources instanceof PdfDictionary ? (PdfDictionary) resources : null;
   }

/**
 * Collect the page dictionaries, the leaves of the page tree, in order.
 */
   private ArrayList<PdfDictionary> getPageDicts() throws ParseException
   {
      if (pageDicts == null)
      {
         ArrayList<PdfDictionary> list = new ArrayList<PdfDictionary>();
         collectPages(getDictionary(getDictionary(trailer, "Root"), "Pages"), list, new HashSet<Integer>());
         pageDicts = list;
         pages = new PdfPage[list.size()];
      }
      return pageDicts;
   }

   private void collectPages(PdfDictionary node, ArrayList<PdfDictionary> list, HashSet<Integer> visited)
         throws ParseException
   {
      if (node.getObjectNumber() != 0 && !visited.add(node.getObjectNumber()))
         throw new PdfParseException("Page tree loops at object " + node.getObjectNumber(), 0);
      if (!"Pages".equals(String.valueOf(node.get("Type"))))
      {
         list.add(node);
         return;
      }
      PdfElement kids = node.getResolved("Kids");
      if (!(kids instanceof PdfArray))
         throw new PdfParseException("Page tree node " + node.getObjectNumber() + " has no Kids", 0);
      for (int i = 0; i < ((PdfArray) kids).size(); i++)
      {
         PdfElement kid = ((PdfArray) kids).get(i);
         if (kid instanceof PdfIndirectReference)
            kid = ((PdfIndirectReference) kid).resolve(this);
         if (!(kid instanceof PdfDictionary))
            throw new PdfParseException("Page tree node " + node.getObjectNumber() + " has a kid " + kid, 0);
         collectPages((PdfDictionary) kid, list, visited);
      }
   }

/**
 * Return the number of pages.
 * @return The page count.
 * @throws ParseException if the page tree cannot be read.
 */
   public int getPageCount() throws ParseException
   {
      return getPageDicts().size();
   }

/**
 * Return a page.
 * @param index The page's index, from 0.
 * @return The page.
 * @throws ParseException if the page tree or the page cannot be read.
 */
   public PdfPage getPage(int index) throws ParseException
   {
      PdfDictionary dict = getPageDicts().get(index);
      if (pages[index] == null)
         pages[index] = new PdfPage(this, dict.getObjectNumber(), dict.getGeneration(), dict);
      return pages[index];
   }

/**
 * Return the signatures of the interactive form: one for each signature field
 * (FT Sig, also inherited, among the AcroForm's Fields and their Kids) whose
 * value V is a signature dictionary. Each gets the certificates and OCSP
 * responses of the document security store (DSS). They are ordered by their
 * sign dates ({@link SignatureDateComparator}).
 * @return The signatures; empty if the document has none.
 * @throws ParseException if a signature field, a signature dictionary, its
 * contents or the document security store cannot be read.
 */
   public PdfSignature[] getSignatures() throws ParseException
   {
      ArrayList<PdfSignature> list = new ArrayList<PdfSignature>();
      PdfDictionary root = getDictionary(trailer, "Root");
      PdfElement form = root.getResolved("AcroForm");
      PdfElement fields = form instanceof PdfDictionary ? ((PdfDictionary) form).getResolved("Fields") : null;
      if (fields instanceof PdfArray)
      {
         PdfElement dss = root.getResolved("DSS");
         X509Cert[] certs = null;
         ParsedOcspResponse[] ocsps = null;
         try
         {
            if (dss instanceof PdfDictionary)
            {
               byte[][] certStreams = streams((PdfDictionary) dss, "Certs");
               certs = new X509Cert[certStreams.length];
               for (int i = 0; i < certs.length; i++)
                  certs[i] = new X509Cert(certStreams[i]);
               byte[][] ocspStreams = streams((PdfDictionary) dss, "OCSPs");
               ocsps = new ParsedOcspResponse[ocspStreams.length];
               for (int i = 0; i < ocsps.length; i++)
                  ocsps[i] = new ParsedOcspResponse(ocspStreams[i]);
            }
            collectSignatures((PdfArray) fields, null, list, new HashSet<Integer>(), 0, certs, ocsps);
         }
         catch (IOException ex)
         {
            throw new PdfParseException("Cannot read a signature: " + ex.getMessage(), 0);
         }
      }
      list.sort(new SignatureDateComparator<PdfSignature>());
      return list.toArray(new PdfSignature[list.size()]);
   }

   private PdfElement resolve(PdfElement element) throws ParseException
   {
      return element instanceof PdfIndirectReference ? ((PdfIndirectReference) element).resolve(this) : element;
   }

/**
 * Return the decoded streams of an array in a dictionary; none if it is missing.
 */
   private byte[][] streams(PdfDictionary dict, String key) throws ParseException
   {
      PdfElement array = dict.getResolved(key);
      if (!(array instanceof PdfArray))
         return new byte[0][];
      byte[][] result = new byte[((PdfArray) array).size()][];
      for (int i = 0; i < result.length; i++)
      {
         PdfElement stream = resolve(((PdfArray) array).get(i));
         if (!(stream instanceof PdfDictionary) || ((PdfDictionary) stream).getStreamData() == null)
            throw new PdfParseException("DSS " + key + " entry " + i + " is no stream", 0);
         result[i] = ((PdfDictionary) stream).getStreamData();
      }
      return result;
   }

   private void collectSignatures(PdfArray fields, String inheritedType, ArrayList<PdfSignature> list,
         HashSet<Integer> visited, int depth, X509Cert[] certs, ParsedOcspResponse[] ocsps)
         throws ParseException, IOException
   {
      for (int i = 0; i < fields.size(); i++)
      {
         PdfElement element = resolve(fields.get(i));
         if (!(element instanceof PdfDictionary))
            continue;
         PdfDictionary field = (PdfDictionary) element;
         if (field.getObjectNumber() != 0 && !visited.add(field.getObjectNumber()))
            throw new PdfParseException("Form fields loop at object " + field.getObjectNumber(), 0);
         PdfElement ft = field.getResolved("FT");
         String type = ft == null ? inheritedType : ft.toString();
         PdfElement value = field.getResolved("V");
         if ("Sig".equals(type) && value instanceof PdfDictionary)
            list.add(readSignature((PdfDictionary) value, new DictionaryContext((PdfDictionary) value, visited, depth),
                  certs, ocsps));
         PdfElement kids = field.getResolved("Kids");
         if (kids instanceof PdfArray)
            collectSignatures((PdfArray) kids, type, list, visited, depth + 1, certs, ocsps);
      }
   }

/**
 * Build the signature of a signature dictionary. For adbe.x509.rsa_sha1 the
 * container is a new one holding the signed bytes, to which the signature
 * adds its signer; otherwise it is read from Contents.
 */
   private PdfSignature readSignature(PdfDictionary sig, DictionaryContext context, X509Cert[] certs,
         ParsedOcspResponse[] ocsps) throws ParseException, IOException
   {
      int[] range = intArray(sig.getResolved("ByteRange"));
      PdfElement contents = sig.getResolved("Contents");
      if (range.length != 4 || !(contents instanceof PdfStringBase))
         throw new PdfParseException("Signature " + sig.getObjectNumber() + " without ByteRange or Contents", 0);
      byte[] signature = ((PdfStringBase) contents).getBytes();
      PdfElement subfilter = sig.getResolved("SubFilter");
      byte[] cert = null;
      SignedDataWrapper container;
      if (subfilter != null && subfilter.toString().equals("adbe.x509.rsa_sha1"))
      {
         // Cert is the signer's certificate, or an array whose first string is it.
         PdfElement entry = sig.getResolved("Cert");
         if (entry instanceof PdfArray)
            entry = resolve(((PdfArray) entry).get(0));
         if (!(entry instanceof PdfStringBase))
            throw new PdfParseException("Signature " + sig.getObjectNumber() + " without Cert", 0);
         cert = ((PdfStringBase) entry).getBytes();
         byte[] signed = new byte[range[1] + range[3]];
         System.arraycopy(data, range[0], signed, 0, range[1]);
         System.arraycopy(data, range[2], signed, range[1], range[3]);
         container = new SignedDataWrapper(signed, null);
      }
      else
         container = new SignedDataWrapper(signature);
      boolean wholeDocument = range[0] == 0 && range[2] + range[3] == data.length;
      // No verification flags are defined.
      return new PdfSignature(data, range[0], range[1], range[2], range[3], container, signature, cert, certs,
            ocsps, sig.getObjectNumber(), date(sig.getResolved("M")), subfilter == null ? null : subfilter.toString(),
            context, revisions, wholeDocument, 0);
   }

   private static final Pattern DATE = Pattern.compile(
         "(?:D:)?(\\d{4})(\\d\\d)?(\\d\\d)?(\\d\\d)?(\\d\\d)?(\\d\\d)?(?:([+-])(\\d\\d)'?(\\d\\d)?)?");

/**
 * Read a PDF date, D:YYYYMMDDHHmmSSOHH'mm', where all after the year is
 * optional; without an offset it is taken as UTC.
 * @return The date, or null if there is none or it is no date.
 */
   private static Date date(PdfElement value)
   {
      Matcher m = value instanceof PdfStringBase ? DATE.matcher(((PdfStringBase) value).getValue()) : null;
      if (m == null || !m.lookingAt())
         return null;
      int offset = m.group(7) == null ? 0
            : (m.group(7).equals("-") ? -1 : 1) * (Integer.parseInt(m.group(8)) * 60 + part(m, 9, 0));
      GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      c.clear();
      c.set(part(m, 1, 0), part(m, 2, 1) - 1, part(m, 3, 1), part(m, 4, 0), part(m, 5, 0), part(m, 6, 0));
      c.add(Calendar.MINUTE, -offset);
      return c.getTime();
   }

   private static int part(Matcher m, int group, int missing)
   {
      return m.group(group) == null ? missing : Integer.parseInt(m.group(group));
   }

/**
 * The signatures, read when first needed.
 */
   private PdfSignature[] signatures;

/**
 * The certificates given from outside the document.
 */
   private final ArrayList<X509Cert> externalCertificates = new ArrayList<X509Cert>();

/**
 * Return a signature of the document.
 * @param index The index of the signature in the order of
 * {@link #getSignatures()}.
 * @return The signature.
 * @throws ParseException if the signatures cannot be read.
 */
   public PdfSignature getSignatureField(int index) throws ParseException
   {
      if (signatures == null)
         signatures = getSignatures();
      return signatures[index];
   }

/**
 * Return a signature, or null if the signatures cannot be read.
 */
   private PdfSignature signatureOrNull(int index)
   {
      try
      {
         return getSignatureField(index);
      }
      catch (ParseException ex)
      {
         Logger.logException(ex);
         return null;
      }
   }

/**
 * Add a certificate given from outside: it is offered to every signature's
 * container and for the chain of each signer.
 */
   @Override
   public void addSigner(X509Cert signer) throws ParseException
   {
      for (int i = 0; i < parseContent(); i++)
         if (getSignatureField(i).getVerifier() != null)
            getSignatureField(i).getVerifier().addSigner(signer);
      externalCertificates.add(signer);
   }

/**
 * Return the OCSP response the document security store or the signature's
 * container holds for a certificate.
 */
   @Override
   public byte[] computeDigest(byte[] encodedCert, int idx) throws ParseException
   {
      return getSignatureField(idx).filterData(encodedCert, 0);
   }

   @Override
   public X509Cert getSignerInfo(int idx) throws ParseException
   {
      return getSignatureField(idx).getSignerCertificate();
   }

   @Override
   public HashAlgorithm getDigestAlgorithm(int idx) throws ParseException
   {
      return (HashAlgorithm) getSignatureField(idx).getCertificateInfo();
   }

   @Override
   public ExpirationDates getSignerCertificate(int idx) throws ParseException
   {
      return getSignatureField(idx).getRevocationInfo();
   }

/**
 * Return the number of signatures.
 */
   @Override
   public int parseContent() throws ParseException
   {
      if (signatures == null)
         signatures = getSignatures();
      return signatures.length;
   }

   @Override
   public Date getSigningTime(int idx) throws ParseException
   {
      return getSignatureField(idx).getSignDate();
   }

   @Override
   public String getIssuerName(int idx) throws ParseException
   {
      X509Cert cert = getSignerInfo(idx);
      return cert == null ? null : cert.getIssuerName();
   }

   @Override
   public String getSubjectName(int idx) throws ParseException
   {
      return getSignatureField(idx).getSignerName();
   }

   @Override
   public String getHashAlgorithmName(int idx) throws ParseException
   {
      return getDigestAlgorithm(idx).getName();
   }

   @Override
   public String[] getSignerAttributes(int idx)
   {
      PdfSignature sig = signatureOrNull(idx);
      return sig == null ? null : sig.getSignerNames();
   }

   @Override
   public String getSignatureMethod(int idx) throws ParseException
   {
      return getSignatureField(idx).getContactInfo();
   }

/**
 * Return the document: the content its signatures sign in parts.
 */
   @Override
   public byte[] getSeqSize()
   {
      return data;
   }

/**
 * Return the bytes a signature signs: its two byte ranges.
 */
   @Override
   public byte[] getContentByIndex(int idx) throws IOException
   {
      try
      {
         return getSignatureField(idx).getSignedData();
      }
      catch (ParseException ex)
      {
         throw new IOException(ex.getMessage(), ex);
      }
   }

   @Override
   public byte[] getSignatureValue(int idx) throws IOException, ParseException
   {
      return getSignatureField(idx).getContent();
   }

/**
 * Return true: a PDF holds the content its signatures sign.
 */
   @Override
   public boolean hasContent()
   {
      return true;
   }

   @Override
   public boolean hasValidSignature(int idx)
   {
      PdfSignature sig = signatureOrNull(idx);
      return sig != null && sig.getVerifier() != null && sig.getVerifier().hasValidSignature(0);
   }

   @Override
   public Date getTimestamp(int idx) throws ParseException
   {
      return getSignatureField(idx).getVerifier().getTimestamp(0);
   }

   @Override
   public EmbeddedTimeStamp[] getSignedAttributes(int idx)
   {
      PdfSignature sig = signatureOrNull(idx);
      return sig == null ? null : sig.getTimestamps();
   }

   @Override
   public EmbeddedTimeStamp[] getUnsignedAttributes(int idx)
   {
      PdfSignature sig = signatureOrNull(idx);
      return sig == null ? null : sig.getDocumentTimestamps();
   }

   @Override
   public EmbeddedTimeStamp[] getHashIndexAttributes(int idx)
   {
      PdfSignature sig = signatureOrNull(idx);
      return sig == null || sig.getVerifier() == null ? null : sig.getVerifier().getHashIndexAttributes(0);
   }

   @Override
   public boolean validateHashIndex(int signerIdx, int hashIndexIdx) throws ParseException, IOException
   {
      return getSignatureField(signerIdx).getVerifier().validateHashIndex(0, hashIndexIdx);
   }

   @Override
   public byte[] generateSignature(int n, byte[] derTbs, int idx) throws ParseException
   {
      return getSignatureField(idx).getVerifier().generateSignature(n, derTbs, 0);
   }

/**
 * Check the content type of each signature's container but those of
 * document time stamps (ETSI.RFC3161), whose content is the time stamp's.
 */
   @Override
   public void checkContentType() throws ParseException
   {
      for (int i = 0; i < parseContent(); i++)
         if (!getSignatureField(i).getSubfilter().equals("ETSI.RFC3161"))
            getSignatureField(i).getVerifier().checkContentType();
   }

   @Override
   public boolean verifySignatureAt(int idx, Date controlDate, ChainBuilder chain, boolean ignoreReliability,
         boolean ignoreImplictTime, java.util.Vector errorList) throws ParseException, VerificationException
   {
      return getSignatureField(idx).verify(controlDate, chain, ignoreReliability, errorList);
   }

/**
 * Return the certificates of the signature and those given from outside.
 */
   @Override
   public X509Cert[] getSignerInfos(int idx) throws ParseException
   {
      ArrayList<X509Cert> certs = new ArrayList<X509Cert>(java.util.Arrays.asList(
         getSignatureField(idx).getCertificates()));
      certs.addAll(externalCertificates);
      return certs.toArray(new X509Cert[certs.size()]);
   }

   @Override
   public java.util.Enumeration getCounterSignatures(X509Cert signer, int idx) throws ParseException
   {
      return getSignatureField(idx).getCertificateChain(signer);
   }

   @Override
   public byte[] getContentBytesAt(int n)
   {
      return data;
   }

/**
 * Return the signature's subfilter.
 */
   @Override
   public String getSignatureFormat(int idx) throws ParseException
   {
      return getSignatureField(idx).getSubfilter();
   }

/**
 * Return the profile of the signature's container; null for adbe.x509.rsa_sha1, which has none (as for the
 * commitment type and the signer role).
 */
   @Override
   public String getSignatureProfile(int idx) throws ParseException
   {
      SignedDataWrapper verifier = getSignatureFormat(idx).equals("adbe.x509.rsa_sha1") ? null
         : getSignatureField(idx).getVerifier();
      return verifier == null ? null : verifier.getSignatureProfile(0);
   }

   @Override
   public boolean hasCommitmentType(int idx) throws ParseException
   {
      return getCommitmentType(idx) != null;
   }

   @Override
   public String getCommitmentType(int idx) throws ParseException
   {
      SignedDataWrapper verifier = getSignatureFormat(idx).equals("adbe.x509.rsa_sha1") ? null
         : getSignatureField(idx).getVerifier();
      return verifier == null ? null : verifier.getCommitmentType(0);
   }

   @Override
   public String getSignerRole(int idx) throws ParseException
   {
      SignedDataWrapper verifier = getSignatureFormat(idx).equals("adbe.x509.rsa_sha1") ? null
         : getSignatureField(idx).getVerifier();
      return verifier == null ? null : verifier.getSignerRole(0);
   }

/**
 * Return the signature dictionary's Location, or null where it has none.
 */
   @Override
   public String getSignerLocation(int idx) throws ParseException
   {
      PdfSignature field = getSignatureField(idx);
      return field.containsKey("Location") ? field.getEntryText("Location", "ISO-8859-1") : null;
   }
}
