/*
 * Turns dotted identifiers into DER contents octets with oid and writeArc when the class is
 * initialised, and keeps them as byte-array constants. An instance holds such octets, either
 * copied in by the public constructor or taken from a parsed encoding in decoded. matches, equals
 * and hashCode all work on the raw octets, so they agree with each other. toString turns the
 * octets back into dotted form, and format adds a name from OidResolver.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;

/**
 * An ASN.1 OBJECT IDENTIFIER. The constants hold the DER contents octets of the identifiers the library uses.
 */
public class ObjectIdentifier extends Asn1Object
{
    // CMS content types
    public static final byte[] DATA = oid("1.2.840.113549.1.7.1");
    public static final byte[] SIGNED_DATA = oid("1.2.840.113549.1.7.2");
    public static final byte[] DIGESTED_DATA = oid("1.2.840.113549.1.7.5");
    public static final byte[] ENCRYPTED_DATA = oid("1.2.840.113549.1.7.6");
    /** id-ct-anyContentType: content carried as it is. */
    public static final byte[] RAW_CONTENT = oid("1.2.840.113549.1.9.16.1.0");

    // CMS attributes
    public static final byte[] CONTENT_TYPE_ATTR = oid("1.2.840.113549.1.9.3");
    public static final byte[] MESSAGE_DIGEST_ATTR = oid("1.2.840.113549.1.9.4");
    public static final byte[] SIGNING_TIME_ATTR = oid("1.2.840.113549.1.9.5");
    public static final byte[] COUNTER_SIGNATURE = oid("1.2.840.113549.1.9.6");
    public static final byte[] CAPABILITIES_ATTR = oid("1.2.840.113549.1.9.15");
    /** id-aa-er-internal: an evidence record (hash tree) kept in the signature. */
    public static final byte[] CAPABILITY_ER_INTERNAL = oid("1.2.840.113549.1.9.16.2.49");
    /** id-aa-er-external: an evidence record (hash tree) kept beside the signature. */
    public static final byte[] CAPABILITY_ER_EXTERNAL = oid("1.2.840.113549.1.9.16.2.50");
    /** id-aa-encrypKeyPref: the certificate to encrypt to, by issuer and serial number. */
    public static final byte[] PANIC_CERTIFICATE_ATTR = oid("1.2.840.113549.1.9.16.2.11");
    public static final byte[] CONTENT_HINTS_ATTR = oid("1.2.840.113549.1.9.16.2.4");
    public static final byte[] CONTENT_TIME_STAMP = oid("1.2.840.113549.1.9.16.2.20");

    // Revocation information
    public static final byte[] BASIC_OCSP_RESPONSE = oid("1.3.6.1.5.5.7.48.1.1");
    public static final byte[] OCSP_RESPONSE = oid("1.3.6.1.5.5.7.16.2");

    // Certificate extensions
    public static final byte[] AUTHORITY_INFO_ACCESS = oid("1.3.6.1.5.5.7.1.1");
    public static final byte[] EXTENDED_KEY_USAGE = oid("2.5.29.37");
    public static final byte[] ISIS_CERT_HASH = oid("1.3.36.8.3.13");
    public static final byte[] AUTHORITY_KEY_IDENTIFIER = oid("2.5.29.35");
    public static final byte[] SUBJECT_KEY_IDENTIFIER = oid("2.5.29.14");
    public static final byte[] CERT_GENERATION_DATE = oid("1.3.36.8.3.1");
    public static final byte[] SUBJECT_DIRECTORY_ATTRIBUTES = oid("2.5.29.9");
    /** Admission: the profession or authorisation of the holder. */
    public static final byte[] ADMISSION_EXTENSION = oid("1.3.36.8.3.3");
    public static final byte[] ALT_NAME_EXTENSION = oid("2.5.29.17");
    public static final byte[] ADDITIONAL_INFORMATION_EXTENSION = oid("1.3.36.8.3.15");
    public static final byte[] KEY_USAGE = oid("2.5.29.15");

    // Signature algorithms
    public static final byte[] RSASSA_PSS = oid("1.2.840.113549.1.1.10");
    public static final byte[] MD2_WITH_RSA = oid("1.2.840.113549.1.1.2");
    public static final byte[] MD5_WITH_RSA = oid("1.2.840.113549.1.1.4");
    public static final byte[] SHA1_WITH_RSA = oid("1.2.840.113549.1.1.5");
    public static final byte[] SHA224_WITH_RSA = oid("1.2.840.113549.1.1.14");
    public static final byte[] SHA256_WITH_RSA = oid("1.2.840.113549.1.1.11");
    public static final byte[] SHA384_WITH_RSA = oid("1.2.840.113549.1.1.12");
    public static final byte[] SHA512_WITH_RSA = oid("1.2.840.113549.1.1.13");
    public static final byte[] SHA3_224_WITH_RSA = oid("2.16.840.1.101.3.4.3.13");
    public static final byte[] SHA3_256_WITH_RSA = oid("2.16.840.1.101.3.4.3.14");
    public static final byte[] SHA3_384_WITH_RSA = oid("2.16.840.1.101.3.4.3.15");
    public static final byte[] SHA3_512_WITH_RSA = oid("2.16.840.1.101.3.4.3.16");
    public static final byte[] SHA512_224_WITH_RSA = oid("1.2.840.113549.1.1.15");
    public static final byte[] SHA512_256_WITH_RSA = oid("1.2.840.113549.1.1.16");
    public static final byte[] SHA1_WITH_RSA_OIW = oid("1.3.14.3.2.29");
    /** rsaEncryption, which CMS also uses as the signature algorithm of PKCS#1 v1.5 signatures. */
    public static final byte[] RSA_ENCRYPTION = oid("1.2.840.113549.1.1.1");
    public static final byte[] ECDSA_SHA1 = oid("1.2.840.10045.4.1");
    public static final byte[] ECDSA_SHA224 = oid("1.2.840.10045.4.3.1");
    public static final byte[] ECDSA_SHA256 = oid("1.2.840.10045.4.3.2");
    public static final byte[] ECDSA_SHA384 = oid("1.2.840.10045.4.3.3");
    public static final byte[] ECDSA_SHA512 = oid("1.2.840.10045.4.3.4");
    public static final byte[] ECDSA_SHA3_224 = oid("2.16.840.1.101.3.4.3.9");
    public static final byte[] ECDSA_SHA3_256 = oid("2.16.840.1.101.3.4.3.10");
    public static final byte[] ECDSA_SHA3_384 = oid("2.16.840.1.101.3.4.3.11");
    public static final byte[] ECDSA_SHA3_512 = oid("2.16.840.1.101.3.4.3.12");
    /** The plain (r || s) ECDSA signatures of BSI TR-03111. */
    public static final byte[] ECDSA_PLAIN_SHA1 = oid("0.4.0.127.0.7.1.1.4.1.1");
    public static final byte[] ECDSA_PLAIN_SHA224 = oid("0.4.0.127.0.7.1.1.4.1.2");
    public static final byte[] ECDSA_PLAIN_SHA256 = oid("0.4.0.127.0.7.1.1.4.1.3");
    public static final byte[] ECDSA_PLAIN_SHA384 = oid("0.4.0.127.0.7.1.1.4.1.4");
    public static final byte[] ECDSA_PLAIN_SHA512 = oid("0.4.0.127.0.7.1.1.4.1.5");
    public static final byte[] ECDSA_PLAIN_RIPEMD160 = oid("0.4.0.127.0.7.1.1.4.1.6");
    public static final byte[] ECDSA_PLAIN_SHA3_224 = oid("0.4.0.127.0.7.1.1.4.1.8");
    public static final byte[] ECDSA_PLAIN_SHA3_256 = oid("0.4.0.127.0.7.1.1.4.1.9");
    public static final byte[] ECDSA_PLAIN_SHA3_384 = oid("0.4.0.127.0.7.1.1.4.1.10");
    public static final byte[] ECDSA_PLAIN_SHA3_512 = oid("0.4.0.127.0.7.1.1.4.1.11");
    public static final byte[] DSA = oid("1.2.840.10040.4.3");
    public static final byte[] DSA_SHA224 = oid("2.16.840.1.101.3.4.3.1");
    public static final byte[] DSA_SHA256 = oid("2.16.840.1.101.3.4.3.2");
    public static final byte[] DSA_SHA384 = oid("2.16.840.1.101.3.4.3.3");
    /**
     * Holds the same array object as RSA_ENCRYPTION, not a copy, so both constants always have the
     * same octets.
     */
    public static final byte[] DEFAULT_SIGNATURE_ALG = RSA_ENCRYPTION;
    /** sha256WithRSAEncryption: the signature algorithm of an {@link AlternateHashAlgorithm}. */
    public static final byte[] ALTERNATE_SIGNATURE_ALG = SHA256_WITH_RSA;

    // Content encryption
    public static final byte[] DES_EDE3_CBC = oid("1.2.840.113549.3.7");
    public static final byte[] AES128_CBC = oid("2.16.840.1.101.3.4.1.2");
    public static final byte[] AES192_CBC = oid("2.16.840.1.101.3.4.1.22");
    public static final byte[] AES256_CBC = oid("2.16.840.1.101.3.4.1.42");
    public static final byte[] RC2_CBC = oid("1.2.840.113549.3.2");
    /** pbeWithSHAAnd40BitRC2-CBC of PKCS#12. */
    public static final byte[] PBE_SHA_RC2_40 = oid("1.2.840.113549.1.12.1.6");
    /** pbeWithSHAAnd3-KeyTripleDES-CBC of PKCS#12. */
    public static final byte[] PBE_SHA_3DES = oid("1.2.840.113549.1.12.1.3");

    private byte[] value;

    /**
     * @param value the DER contents octets of the identifier, e.g. one of the constants
     */
    public ObjectIdentifier(byte[] value)
    {
        // The copy keeps later changes to the caller's array, such as one of the public constants,
        // from reaching this identifier; setEncoding is given the same copy.
        this.value = value.clone();
        // 0x06 is the universal tag number of OBJECT IDENTIFIER.
        setEncoding(0x06, this.value);
    }

    /**
     * value stays null here until decoded sets it, so decoded must run before toString or format
     * is called.
     */
    ObjectIdentifier()
    {
    }

    @Override
    void decoded(int contentLength) throws ParseException
    {
        // Two rules are checked: there must be at least one byte, and the last byte must have its
        // high bit clear, since a set high bit means the arc goes on; for example, the contents 2A
        // 86 end in the middle of an arc and are rejected.
        value = contents();
        if (value.length == 0 || (value[value.length - 1] & 0x80) != 0)
            throw new ParseException("invalid OBJECT IDENTIFIER", (int) startPosition);
    }

    /**
     * @return the DER contents octets of a dotted identifier such as "1.2.840.113549"
     */
    public static byte[] oid(String dotted)
    {
        // Needs at least two arcs, or arcs[1] throws ArrayIndexOutOfBoundsException; an arc that
        // is not a decimal number throws NumberFormatException.
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one subidentifier, 40 * first + second: "1.2" gives 42, written
        // as the single byte 2A, and "2.5" gives 85, written as 55.
        BigInteger first = new BigInteger(arcs[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(arcs[1]));
        writeArc(out, first);
        for (int i = 2; i < arcs.length; i++)
            writeArc(out, new BigInteger(arcs[i]));
        return out.toByteArray();
    }

    private static void writeArc(ByteArrayOutputStream out, BigInteger arc)
    {
        // Counts the 7-bit groups the arc needs. Zero has a bit length of 0, so the max still
        // writes one byte, 00. For 840, the bit length is 10, and (10 + 6) / 7 gives 2 groups.
        int groups = Math.max(1, (arc.bitLength() + 6) / 7);
        // Writes the groups from the most significant one. & binds before |, so the continuation
        // flag 0x80 is set on every group except the last. For 840: 840 >> 7 is 6, written as 86;
        // 840 & 0x7F is 72, written as 48.
        for (int g = groups - 1; g >= 0; g--)
            out.write(arc.shiftRight(7 * g).intValue() & 0x7F | (g > 0 ? 0x80 : 0));
    }

    /**
     * @return whether this identifier has the given DER contents octets
     */
    public boolean matches(byte[] other)
    {
        // Only identical encodings match, and a different length never matches.
        return Arrays.equals(value, other);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares the octets of both identifiers, so two instances built from the same dotted
        // text are equal; it is false for null or any other type.
        return obj instanceof ObjectIdentifier && matches(((ObjectIdentifier) obj).value);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same octets that equals compares, which keeps the two consistent in
        // hash-based collections.
        return Arrays.hashCode(value);
    }

    /**
     * @return the dotted form, e.g. "2.5.29.15"
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        BigInteger arc = BigInteger.ZERO;
        boolean first = true;
        for (byte b : value)
        {
            // Adds the low 7 bits of each byte to the arc being built; BigInteger keeps arcs
            // longer than 63 bits exact.
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
            // A byte with the high bit set continues the arc, so nothing is appended yet.
            if ((b & 0x80) != 0)
                continue;
            if (first)
            {
                // The first subidentifier holds two arcs. Values of 80 and above always belong to
                // top arc 2, since arcs 0 and 1 allow second arcs only below 40. For example, 42
                // gives 1.2, and 85 gives 2.5 because 85 - 80 = 5.
                int top = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
                sb.append(top).append('.').append(arc.subtract(BigInteger.valueOf(40L * top)));
                first = false;
            }
            else
                sb.append('.').append(arc);
            // Starts the next arc from zero, so the bits of one arc never run into the next.
            arc = BigInteger.ZERO;
        }
        return sb.toString();
    }

    /**
     * @return the dotted form, followed by the identifier's name where {@link OidResolver} knows one
     */
    @Override
    public String format(String indent, boolean indentFirst)
    {
        String dotted = toString();
        // The name is added in parentheses only where the lookup gives something other than the
        // dotted text itself; otherwise only the dotted form is returned.
        String name = OidResolver.lookupOid(dotted);
        return (indentFirst ? indent : "") + dotted + (name.equals(dotted) ? "" : " (" + name + ")");
    }
}
