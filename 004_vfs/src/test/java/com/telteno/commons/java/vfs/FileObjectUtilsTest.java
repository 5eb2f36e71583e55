/*
 * Writes and reads back strings, byte arrays and streams through FileObjectUtils, on both a local
 * file and an in-memory RAM file, then converts a RAM file to a local java.io.File.
 */
package com.telteno.commons.java.vfs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.VFS;
import org.junit.jupiter.api.Test;

class FileObjectUtilsTest {

    @Test
    void writesAndReadsBackLocalAndRamFiles() throws Exception {
        FileSystemManager manager = VFS.getManager();
        File dir = Files.createTempDirectory("vfs").toFile();
        // The same sequence runs against a file: URI in a temporary folder and against the ram:
        // scheme, each overwriting text.txt three times.
        for (String folder : new String[] {dir.toURI().toString(), "ram:///vfs-test"}) {
            FileObject file = manager.resolveFile(folder + "/text.txt");
            // Non-ASCII text shows that the named charset is used both when writing and when
            // reading.
            FileObjectUtils.writeStringToFile(file, "grüße", "UTF-8");
            assertEquals("grüße", FileObjectUtils.readFileToString(file, "UTF-8"));

            FileObjectUtils.writeByteArrayToFile(file, new byte[] {1, 2, 3});
            assertArrayEquals(new byte[] {1, 2, 3}, FileObjectUtils.readFileToByteArray(file).getBytes());

            FileObjectUtils.writeStreamToFile(file, new ByteArrayInputStream(new byte[20_000]));
            assertEquals(20_000, FileObjectUtils.readFileToByteArray(file).getSize());
        }
        // Reading the local file directly with java.nio shows the last stream write reached the
        // disk.
        assertArrayEquals(new byte[20_000], Files.readAllBytes(new File(dir, "text.txt").toPath()));

        FileObject ram = manager.resolveFile("ram:///vfs-test/copy.txt");
        FileObjectUtils.writeStringToFile(ram, "in memory", "UTF-8");
        // toFile yields a local file holding the RAM file's content, as the string read back
        // shows.
        File local = FileObjectUtils.toFile(ram);
        assertEquals("in memory", Files.readString(local.toPath()));
    }
}
