package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;

/**
 * Reads XML documents with the JDK's DOM parser, namespace aware.
 */
public final class XmlParser
{
    private XmlParser()
    {
    }

    /**
     * @param data the document's bytes
     * @return the document
     * @throws IOException when the bytes are no well-formed XML
     */
    public static XmlDocument parse(byte[] data) throws IOException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return new XmlDocument(factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)), data);
        }
        catch (ParserConfigurationException | SAXException e)
        {
            throw new IOException("Cannot read XML: " + e.getMessage(), e);
        }
    }
}
