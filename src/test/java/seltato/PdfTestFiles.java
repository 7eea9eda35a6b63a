package seltato;

/**
 * Loads the test PDF files (pages.pdf: xref tables with an incremental update; objstm.pdf: the same,
 * rewritten by qpdf with an xref stream and object streams) and reads private fields.
 */
final class PdfTestFiles
{
    static PdfDocument open(String name) throws Exception
    {
        return new PdfDocument(PdfTestFiles.class.getResourceAsStream("/pdf/" + name).readAllBytes());
    }

    static Object field(Object obj, String name) throws Exception
    {
        java.lang.reflect.Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj);
    }
}
