/*
 * Exposes read-only queries on one File to page JavaScript: existence, type, name, size,
 * modification time, listing and text. Every method asks the file system at call time, so the
 * answers follow changes made after the object was created.
 */
package javascript;

import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;

import utils.StringUtils;

/**
 * A local file or directory handed to page JS by moe.getFile(path).
 */
public class MoeFile {
    private final File file;

    public MoeFile(String path) {
        file = new File(path);
    }

    @JavascriptInterface
    public boolean exists() {
        return file.exists();
    }

    @JavascriptInterface
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @JavascriptInterface
    public String getName() {
        return file.getName();
    }

    @JavascriptInterface
    public long length() {
        // File.length gives 0 for a missing path.
        return file.length();
    }

    @JavascriptInterface
    public long lastModified() {
        // File.lastModified gives 0 for a missing path.
        return file.lastModified();
    }

    /**
     * The names in a directory as a JSON array; "[]" for a file.
     */
    @JavascriptInterface
    public String list() {
        JSONArray ja = new JSONArray();
        // File.list returns null for a plain file, a missing path or an unreadable directory, and
        // each of these gives an empty array.
        String[] names = file.list();
        if (names != null) {
            for (String name : names) {
                ja.put(name);
            }
        }
        return ja.toString();
    }

    /**
     * The file's text (UTF-8), or null when it can't be read.
     */
    @JavascriptInterface
    public String read() {
        try {
            // A failure to open or read reaches the page as null rather than as an exception.
            return StringUtils.getString(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }
}
