package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The archive-time-stamp-v3 attribute (ETSI EN 319 122-1): a time stamp token over the signed content, the
 * SignerInfo and the ATSHashIndexV3 in the token's unsigned attributes.
 */
public class ArchiveTimeStamp extends Asn1Attribute
{
    private static final byte[] HASH_INDEX_V3 = ObjectIdentifier.oid("0.4.0.19122.1.5");

    private static final byte[] HASH_INDEX = ObjectIdentifier.oid("0.4.0.1733.2.5");

    private final EmbeddedTimeStamp token;

    private final int attributeIndex;

    /**
     * @param values the attribute's SET with the token
     * @param attributeIndex the attribute's index in the unsigned attributes
     * @throws ParseException when the token cannot be read
     */
    ArchiveTimeStamp(DerSequence values, int attributeIndex) throws ParseException
    {
        super(new ObjectIdentifier(SignedAttributes.ARCHIVE_TIME_STAMP_V3), values);
        this.attributeIndex = attributeIndex;
        try
        {
            token = new EmbeddedTimeStamp((DerSequence) values.get(0));
        }
        catch (IOException e)
        {
            throw new ParseException("Archive time stamp: " + e.getMessage(), (int) values.getStartPosition());
        }
    }

    /**
     * @return the time stamp token
     */
    public EmbeddedTimeStamp getTimeStampToken()
    {
        return token;
    }

    /**
     * @return the index of this attribute in the unsigned attributes
     */
    public int getAttributeIndex()
    {
        return attributeIndex;
    }

    /**
     * @return the hash index in the unsigned attributes of the token's signer, or null if it has none
     */
    HashIndexV3 getHashIndex() throws ParseException
    {
        SignedAttributes attrs = token.getSignedData().getSignerInfo(0).getUnsignedAttributeSet();
        Asn1Attribute a = attrs == null ? null : attrs.find(HASH_INDEX_V3);
        if (a != null)
            return new HashIndexV3((DerSequence) a.getValues().get(0), true);
        a = attrs == null ? null : attrs.find(HASH_INDEX);
        return a == null ? null : new HashIndexV3((DerSequence) a.getValues().get(0), false);
    }
}
