package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * An X.509 extension: Extension ::= SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN DEFAULT FALSE,
 * extnValue OCTET STRING }. {@link #parse(DerSequence)} creates the subclass that reads the value.
 */
public class Extension extends Asn1Object
{
    private final DerSequence sequence;

    private final ObjectIdentifier oid;

    private final boolean critical;

    /** The contents of extnValue: the encoding of the extension's value. */
    protected final byte[] value;

    /**
     * Reads the extension's identifier, critical flag and value.
     *
     * @throws ParseException when the sequence is no extension
     */
    protected Extension(DerSequence sequence) throws IOException, ParseException
    {
        this.sequence = sequence;
        startPosition = sequence.getStartPosition();
        headerLength = sequence.headerLength;
        int n = sequence.size();
        if (n < 2 || !(sequence.get(0) instanceof ObjectIdentifier) || !(sequence.get(n - 1) instanceof OctetString))
            throw new ParseException("invalid extension", (int) startPosition);
        oid = (ObjectIdentifier) sequence.get(0);
        critical = n > 2 && sequence.get(1) instanceof Asn1Value && ((Asn1Value) sequence.get(1)).getContents()[0] != 0;
        value = ((OctetString) sequence.get(n - 1)).getOctets();
    }

    /**
     * Reads an extension as the class for its identifier: AuthorityKeyIdentifier, SubjectKeyId, GenerationDate,
     * KeyUsageExtension, ExtKeyUsage, NameExtension, UriExtension, CertHashExtension, or else Extension.
     *
     * @throws IOException when the value cannot be read
     * @throws ParseException when the value is not valid for the extension
     */
    public static Extension parse(DerSequence sequence) throws IOException, ParseException
    {
        Asn1Object id = sequence.size() > 0 ? sequence.get(0) : null;
        if (!(id instanceof ObjectIdentifier))
            return new Extension(sequence);
        ObjectIdentifier oid = (ObjectIdentifier) id;
        if (oid.matches(ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER))
            return new AuthorityKeyIdentifier(sequence);
        if (oid.matches(ObjectIdentifier.SUBJECT_KEY_IDENTIFIER))
            return new SubjectKeyId(sequence);
        if (oid.matches(ObjectIdentifier.CERT_GENERATION_DATE))
            return new GenerationDate(sequence);
        if (oid.matches(ObjectIdentifier.KEY_USAGE))
            return new KeyUsageExtension(sequence);
        if (oid.matches(ObjectIdentifier.EXTENDED_KEY_USAGE))
            return new ExtKeyUsage(sequence);
        if (oid.matches(ObjectIdentifier.ALT_NAME_EXTENSION))
            return new NameExtension(sequence);
        if (oid.matches(ObjectIdentifier.AUTHORITY_INFO_ACCESS))
            return new UriExtension(sequence);
        if (oid.matches(ObjectIdentifier.ISIS_CERT_HASH))
            return new CertHashExtension(sequence);
        return new Extension(sequence);
    }

    /**
     * @return the extension's identifier
     */
    public ObjectIdentifier getOid()
    {
        return oid;
    }

    /**
     * @return the value read from extnValue
     * @throws ParseException when extnValue holds no valid encoding
     */
    protected Asn1Object readValue() throws ParseException
    {
        return Asn1Reader.read(value);
    }

    /**
     * @return the error for a value that is not valid for the extension
     */
    protected ParseException invalid(RuntimeException e)
    {
        return new ParseException("invalid " + oid + " extension: " + e, (int) startPosition);
    }

    @Override
    protected byte[] derEncoding()
    {
        return sequence.derEncoding();
    }

    @Override
    public String format(String indent, boolean indentFirst) throws ParseException
    {
        return (indentFirst ? indent : "") + (critical ? "critical " : "") + readValue().format(indent, false);
    }

    /**
     * @return the identifier, with its name, and the value as text
     */
    @Override
    public String toString()
    {
        try
        {
            return oid.format("", false) + ": " + format("", false);
        }
        catch (ParseException e)
        {
            return oid.format("", false) + ": " + Hex.toHex(value);
        }
    }
}
