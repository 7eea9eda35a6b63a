package seltato;

/**
 * The description attribute (X.520 description, 2.5.4.13) of signed content, with two UTF8String values: a text
 * description and an XML description of the content.
 */
public class ContentDescriptionAttribute extends Asn1Attribute
{
    static final byte[] DESCRIPTION = ObjectIdentifier.oid("2.5.4.13");

    /**
     * @param contentDescription the text description
     * @param xmlContentDescription the XML description
     */
    public ContentDescriptionAttribute(String contentDescription, String xmlContentDescription)
    {
        super(new ObjectIdentifier(DESCRIPTION), values(contentDescription, xmlContentDescription));
    }

    private static DerSequence values(String text, String xml)
    {
        DerSequence set = new DerSequence(false);
        set.add(new Asn1String(text));
        set.add(new Asn1String(xml));
        return set;
    }
}
