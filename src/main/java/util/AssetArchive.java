/*
 * The zip is opened once in the constructor and kept open. open looks up entries by their path
 * inside the archive, and size reports the zip file's length on disk in bytes.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The app's assets packed in one zip file, read as it is. The number the callers pass with the
 * file is not needed to read it.
 */
public class AssetArchive
{
    private final File file;
    private final ZipFile zip;

    public AssetArchive(File file, int id) throws IOException
    {
        this.file = file;
        // ZipFile throws a ZipException, which is an IOException, when the file is not a valid
        // zip, so construction fails.
        this.zip = new ZipFile(file);
    }

    /**
     * Returns null when the archive holds no such file.
     */
    public InputStream open(String name) throws IOException
    {
        ZipEntry entry = zip.getEntry(name);
        return entry == null ? null : zip.getInputStream(entry);
    }

    public long size()
    {
        return file.length();
    }
}
