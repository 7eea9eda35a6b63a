package seltato;

/**
 * Loads the test PDF files and reads private fields of the classes under test.
 */
final class PdfTestFiles
{
    /** pages.pdf: classic xref table with an incremental update; objstm.pdf: the same, rewritten by qpdf. */
    static final String[] FILES = { "pages.pdf", "objstm.pdf" };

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
