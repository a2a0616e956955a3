/*
 * Hashes text into a fixed-length hex name and makes random ids.
 */
package utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Md5Utils {
    /**
     * Lowercase hex of the MD5 of the UTF-8 bytes, always 32 characters; callers use it as a
     * file name and pick such files out by that length.
     */
    public static String md5(String text) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen and is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
        byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(32);
        for (byte b : hash) {
            // Writes the high nibble and then the low one; & 0xf drops the sign bits, so byte 0xAB
            // (-85) gives -6 & 0xf = 10, which is 'a', and then 11, which is 'b'.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * A new random UUID in its usual text form.
     */
    public static String uuid() {
        return UUID.randomUUID().toString();
    }
}
