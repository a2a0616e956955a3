/*
 * Defers opening a FileInputStream until the first read, skip or available call, then hands every
 * call to it.
 */
package moe.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A FileInputStream that opens its file on the first read, so a stream that is handed over but
 * never read holds no file descriptor.
 */
public class LazyFileInputStream extends InputStream {
    private final File file;
    private InputStream in;

    public LazyFileInputStream(File file) {
        this.file = file;
    }

    private InputStream stream() throws IOException {
        // Opened once and reused afterwards; a missing file only fails at that first use, with
        // FileNotFoundException.
        if (in == null) {
            in = new FileInputStream(file);
        }
        return in;
    }

    @Override
    public int read() throws IOException {
        return stream().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return stream().read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return stream().skip(n);
    }

    @Override
    public int available() throws IOException {
        return stream().available();
    }

    @Override
    public void close() throws IOException {
        // Closing a stream that was never read opens nothing.
        if (in != null) {
            in.close();
        }
    }
}
