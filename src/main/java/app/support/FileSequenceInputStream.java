package app.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * InputStream for reading from a sequence of files.
 * 
 */

public final class FileSequenceInputStream extends InputStream
{
    /**
     * Enumeration of (File) items that are opened separately before they are read.
     */
    private final Enumeration files;

    /**
     * The current stream is kept open until it is completely read and then closed.
     */
    private InputStream currentStream;

    /**
     * Constructor of an input stream that reads from a set of files
     * given in an enumeration. A file is kept open until it is completely read, and
     * then it is closed.
     * 
     * @param files the enumeration of files the elements of which are File objects
     * @throws IOException thrown if an I/O error occurs
     */
    public FileSequenceInputStream(Enumeration files) throws IOException
    {
        this.files = files;
        // The first file is opened here, so a failure on it comes from the constructor. An empty
        // enumeration leaves no current stream, and every read returns -1.
        openNextStream();
    }

    /**
     * Closes the earlier stream if open and opens the next stream, if available.
     * 
     * @throws IOException thrown if an I/O error occurs
     */
    final void openNextStream() throws IOException {
        // Closing before advancing keeps at most one file open at a time. Each element must be a
        // File, or the cast throws ClassCastException.
        if(currentStream != null) currentStream.close();
        currentStream = files.hasMoreElements() ? new FileInputStream((File)files.nextElement()) : null;
    }

    @Override
    public final void close() throws IOException {
        super.close();
        // Nulling the stream makes later reads return -1 and makes a second close do nothing.
        if(currentStream != null) {
            currentStream.close();
            currentStream = null;
        }
    }

    @Override
    public final int read() throws IOException {
        // An empty or finished file moves on to the next one instead of ending the sequence.
        while(currentStream != null){
            int i = currentStream.read();
            if(i != -1) return i;
            openNextStream();
        }
        return -1;
    }

    @Override
    public final int read(byte[] b, int off, int len) {
        try {
            if(currentStream == null) return -1;
            java.util.Objects.requireNonNull(b);
            if(off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            }
            if(len == 0) return 0;
            while(true) {
                int total = currentStream.read(b, off, len);
                // One call returns bytes from a single file only and never fills the buffer across
                // a file boundary.
                if(total > 0) return total;
                openNextStream();
                if(currentStream == null) return -1;
            }
        } catch (Throwable thrown) {
            // IOException from the files passes through unchanged, even though this override does
            // not declare it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any exception, checked ones included, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable is thrown as it is and nothing is ever
        // returned.
        throw (T) thrown;
    }
}
