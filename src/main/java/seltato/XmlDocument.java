package seltato;

import org.w3c.dom.Document;

/**
 * An XML document as read by {@link XmlParser}: its DOM and the bytes it was read from.
 */
public class XmlDocument
{
    private final Document document;

    private final byte[] bytes;

    /**
     * @param document the DOM, read namespace aware
     * @param bytes the bytes the document was read from
     */
    public XmlDocument(Document document, byte[] bytes)
    {
        this.document = document;
        this.bytes = bytes;
    }

    /**
     * @return the DOM
     */
    public Document getDocument()
    {
        return document;
    }

    /**
     * @return the bytes the document was read from
     */
    public byte[] getBytes()
    {
        return bytes;
    }
}
