/*
 * Text and byte helpers for streams and hex strings.
 */
package utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StringUtils {
    /**
     * Each part is appended through String.valueOf, so a null part adds "null".
     */
    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String getString(InputStream in) throws IOException {
        // The finally closes the stream even when reading fails.
        try {
            return getStringNoClose(in);
        } finally {
            in.close();
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and leaves it open, so a zip entry can be read
     * without closing the whole archive.
     */
    public static String getStringNoClose(InputStream in) throws IOException {
        return new String(getByte(in), StandardCharsets.UTF_8);
    }

    /**
     * The rest of the stream, which is left open.
     */
    public static byte[] getByte(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads 8 KB at a time until read returns -1, holding the whole rest of the stream in
        // memory.
        byte[] buff = new byte[8192];
        int len;
        while ((len = in.read(buff)) != -1) {
            out.write(buff, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * "0aff" gives {0x0a, 0xff}; two hex digits a byte, either case.
     */
    public static byte[] hex2Byte(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Each pair parses to 0..255 and the cast wraps high values, so "ff" becomes -1. A
            // lone last digit is dropped because length / 2 rounds down, and a non-hex pair throws
            // NumberFormatException.
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }
}
