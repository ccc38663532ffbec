/*
 * Tests FileSequenceInputStream, which reads an Enumeration of files as one stream. open() writes
 * each string to a new temporary file and passes the files in order. Single-byte reads cross file
 * ends and skip empty files. A block read returns at most the rest of the current file. The first
 * file is opened when the stream is constructed.
 */
package app.support;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSequenceInputStreamTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private FileSequenceInputStream open(String... contents) throws IOException {
        File[] files = new File[contents.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = dir.newFile();
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                out.write(contents[i].getBytes());
            }
        }
        return new FileSequenceInputStream(Collections.enumeration(Arrays.asList(files)));
    }

    @Test
    public void readsFilesAsOneStreamByteByByte() throws IOException {
        // The empty middle file adds nothing: the reads give a, b, c, then -1.
        FileSequenceInputStream in = open("ab", "", "c");
        assertEquals('a', in.read());
        assertEquals('b', in.read());
        assertEquals('c', in.read());
        assertEquals(-1, in.read());
    }

    @Test
    public void blockReadGivesOneFilePerCallThenEndAndEndAfterClose() throws IOException {
        FileSequenceInputStream in = open("ab", "", "cde");
        byte[] b = new byte[10];
        // Ten bytes are asked for but only the 2 of "ab" come back. The next call skips the empty
        // file and gives the 3 bytes of "cde".
        assertEquals(2, in.read(b, 0, 10));
        assertEquals(3, in.read(b, 2, 8));
        assertEquals("abcde", new String(b, 0, 5));
        assertEquals(-1, in.read(b, 0, 10));
        in = open("ab");
        in.close();
        // After close, read returns -1 rather than throwing.
        assertEquals(-1, in.read());
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFirstFileFailsInConstructor() throws IOException {
        // A missing first file fails at construction, before any read.
        new FileSequenceInputStream(Collections.enumeration(Arrays.asList(new File(dir.getRoot(), "none"))));
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void badOffsetThrows() throws IOException {
        // Offset 3 plus length 2 runs past the 4-byte array.
        open("ab").read(new byte[4], 3, 2);
    }
}
