/*
 * Static helpers that move a whole file's content between Commons VFS FileObjects and strings,
 * byte arrays or streams. Reads load the full content into a ByteArray, and writes open the file's
 * content output stream in try-with-resources so it is closed afterwards. String variants convert
 * with a charset name the caller supplies.
 */
package com.telteno.commons.java.vfs;

import com.telteno.common.io.ByteArray;
import com.telteno.common.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileUtil;
import org.apache.commons.vfs2.Selectors;

public abstract class FileObjectUtils
{
    public static String readFileToString(FileObject file, String encoding) throws IOException
    {
        ByteArray content = readFileToByteArray(file);
        // Only the first getSize bytes are decoded, not the entire backing array.
        return new String(content.getBytes(), 0, content.getSize(), encoding);
    }

    public static ByteArray readFileToByteArray(FileObject file) throws IOException
    {
        return new ByteArray(FileUtil.getContent(file));
    }

    public static void writeStringToFile(FileObject file, String fileContent, String encoding) throws IOException
    {
        writeByteArrayToFile(file, fileContent.getBytes(encoding));
    }

    public static void writeByteArrayToFile(FileObject file, byte[] fileContent) throws IOException
    {
        writeByteArrayToFile(file, new ByteArray(fileContent));
    }

    public static void writeByteArrayToFile(FileObject file, ByteArray fileContent) throws IOException
    {
        // The stream is closed even if write throws.
        try (OutputStream out = file.getContent().getOutputStream())
        {
            out.write(fileContent.getBytes(), 0, fileContent.getSize());
        }
    }

    public static void writeStreamToFile(FileObject file, InputStream in) throws IOException
    {
        try (OutputStream out = file.getContent().getOutputStream())
        {
            // Copies with an 8192 buffer size; only the output stream is closed here, so the
            // caller still owns and must close the input stream.
            IOUtils.copyStream(in, out, 8192);
        }
    }

    /**
     * @param fo
     *            FileObject
     * @return a local File for the FileObject, replicated to the local
     *         filesystem by the FileObject's file system.
     * @throws FileSystemException
     */
    public static File toFile(FileObject fo) throws FileSystemException
    {
        // SELECT_SELF asks the file system to replicate just this file, not its descendants.
        return fo.getFileSystem().replicateFile(fo, Selectors.SELECT_SELF);
    }
}
