/*
 * Holds file helpers: recursive delete, stream copies and the directory for temporary shared
 * files.
 */
package browser.utils;

import android.content.Context;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Deletes everything under dir. With deleteSelf the directory goes too, otherwise it stays,
     * empty. A missing directory is left as it is.
     */
    public static void deleteDir(File dir, boolean deleteSelf) {
        // listFiles gives null for a missing path or a plain file, so nothing is deleted below it.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subdirectories are emptied first, because a directory can only be deleted
                    // once it is empty.
                    deleteDir(file, true);
                } else {
                    file.delete();
                }
            }
        }
        if (deleteSelf) {
            dir.delete();
        }
    }

    /**
     * Copies from the current position of in to the current position of out. Neither descriptor
     * is closed; their owners close them.
     */
    public static void copy(FileDescriptor in, FileDescriptor out) throws IOException {
        FileInputStream is = new FileInputStream(in);
        FileOutputStream os = new FileOutputStream(out);
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 at the end. Only the bytes actually read are written, so 10000 bytes go
        // out as 8192 and then 1808.
        while ((read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);
        }
    }

    /**
     * Copies in to its end into out, then closes both streams.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // try-with-resources closes both streams even when a read or a write throws.
        try (InputStream is = in; OutputStream os = out) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        }
    }

    /**
     * The external cache directory, where files to be shared through the FileProvider are written.
     */
    public static File getTmpDir(Context context) {
        // The platform gives null when external storage is not available, and callers get that
        // null.
        return context.getExternalCacheDir();
    }
}
