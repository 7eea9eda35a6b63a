package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A ZIP signature container (ASiC-S with CAdES): a detached CMS signature in a file "META-INF/*.p7s" over the
 * container's data file, the one file outside META-INF besides "mimetype". The container answers as the CMS
 * signature with the data file as its content.
 */
public class ContainerSignature extends SignedDataWrapper
{
    private final byte[] signedFile;

    private final boolean complete;

    /**
     * Reads a container.
     *
     * @param zip the container's bytes
     * @throws IOException when the ZIP cannot be read
     * @throws ParseException when it holds no CMS signature file or no data file, or the signature cannot be read
     */
    public ContainerSignature(byte[] zip) throws IOException, ParseException
    {
        this(entries(zip));
    }

    private ContainerSignature(Map<String, byte[]> entries) throws IOException, ParseException
    {
        super(signatureFile(entries));
        byte[] data = null;
        int count = 0;
        for (Map.Entry<String, byte[]> entry : entries.entrySet())
        {
            String name = entry.getKey();
            if (name.startsWith("META-INF/") || name.equals("mimetype"))
                continue;
            if (count++ == 0)
                data = entry.getValue();
        }
        if (null == data)
            throw new ParseException("Signature container without a data file", 0);
        signedFile = data;
        // A second data file is not covered by the signature.
        complete = count == 1;
        if (!complete)
            Logger.warning("Signature container with " + count + " data files; only the first one is signed.");
    }

    private static Map<String, byte[]> entries(byte[] zip) throws IOException
    {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
        {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
                if (!entry.isDirectory())
                    entries.put(entry.getName(), in.readAllBytes());
        }
        return entries;
    }

    private static byte[] signatureFile(Map<String, byte[]> entries) throws ParseException
    {
        for (Map.Entry<String, byte[]> entry : entries.entrySet())
            if (entry.getKey().startsWith("META-INF/") && entry.getKey().endsWith(".p7s"))
                return entry.getValue();
        throw new ParseException("Signature container without a CMS signature file in META-INF", 0);
    }

    /**
     * @return whether the signature covers every data file of the container
     */
    public boolean isComplete()
    {
        return complete;
    }

    /**
     * @return true: the container holds the signed data file
     */
    @Override
    public boolean hasContent()
    {
        return true;
    }

    /**
     * @return the signed data file
     */
    @Override
    public byte[] getSeqSize()
    {
        return signedFile;
    }

    /**
     * @return the signed data file
     */
    @Override
    public byte[] getContentByIndex(int idx)
    {
        return signedFile;
    }

    /**
     * Verifies the signer's signature over the data file.
     */
    @Override
    public boolean verifySignatureAt(int idx, Date controlDate, ChainBuilder chain, boolean ignoreReliability,
        boolean ignoreImplictTime, Vector errorList) throws IOException, ParseException, VerificationException
    {
        return verifySignature(idx, signedFile, null, null, null, controlDate, ignoreReliability, errorList);
    }
}
