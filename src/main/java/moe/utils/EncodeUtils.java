/*
 * Turns text into a Base64 token that can be decoded back to the text and is safe to use as a file
 * name.
 */
package moe.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class EncodeUtils {
    /**
     * URL-safe Base64 of the UTF-8 bytes, without padding or line breaks, so the result has no
     * "/" and can be used as a file name or inside a key. Equal input gives equal output.
     */
    public static String encode(String text) {
        // URL_SAFE uses "-" and "_" in place of "+" and "/".
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
