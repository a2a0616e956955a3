/*
 * Copies every byte the reader takes from the wrapped stream into a temporary file created at
 * construction, and counts those bytes. End of stream or close calls finish, which decides whether
 * the temporary file replaces the cache file. A write error stops the copying, but reads go on.
 * Only bytes read through this wrapper are copied.
 */
package moe.velsania;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Passes a stream through and copies what is read into a cache file. The copy is written to a
 * temporary file beside the cache file and moved in place only when the whole body was read
 * (length bytes, or up to the end when length is negative); otherwise it is deleted. A failing
 * copy never disturbs the reader.
 */
public class CacheInputStream extends InputStream {
    private final InputStream in;
    private final File cache;
    private final File tmp;
    private final long length;
    /**
     * null once the copy has ended, whether it was kept or not; from then on the read methods only
     * pass bytes through.
     */
    private OutputStream out;
    /**
     * The number of bytes written to the temporary file, compared with length when finishing.
     */
    private long count;

    public CacheInputStream(InputStream in, File cache, long length) throws IOException {
        this.in = in;
        this.cache = cache;
        this.length = length;
        // Created in the cache file's directory so the final renameTo stays within one directory;
        // Java's createTempFile throws when the cache file's name is shorter than three
        // characters.
        tmp = File.createTempFile(cache.getName(), ".tmp", cache.getParentFile());
        out = new FileOutputStream(tmp);
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b == -1) {
            // At end of stream, the copy is kept if the count agrees with length.
            finish(true);
        } else if (out != null) {
            try {
                out.write(b);
                count++;
            } catch (IOException e) {
                // A write failure abandons the copy, but the byte still goes back to the reader.
                finish(false);
            }
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n == -1) {
            finish(true);
        } else if (out != null) {
            try {
                out.write(b, off, n);
                count += n;
            } catch (IOException e) {
                finish(false);
            }
        }
        return n;
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        // Closing early keeps the copy only when exactly length bytes were read. With a negative
        // length the count never matches, so the copy is dropped unless end of stream was already
        // reached.
        finish(count == length);
        in.close();
    }

    /**
     * Ends the copy once: keeps it when complete is true and the byte count fits the length.
     */
    private void finish(boolean complete) {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            // A close that fails may leave the file incomplete, so the copy is discarded.
            complete = false;
        }
        // Cleared before the rename, so a second finish, such as close after end of stream, does
        // nothing.
        out = null;
        // With length 100, end of stream after 100 bytes renames the file, while end of stream
        // after 80 bytes deletes it; a failed renameTo also ends in deletion.
        if (complete && (length < 0 || count == length) && tmp.renameTo(cache)) {
            return;
        }
        tmp.delete();
    }
}
