/*
 * Makes page titles usable as file names; trim drops a space left at either end.
 */
package browser.utils;

public class TitleUtil {
    /**
     * Turns a page title into a file name: characters a file name may not hold are dropped, and
     * runs of white space become one space. Example: "a/b: c?" gives "ab c".
     */
    public static String toFileName(String title) {
        return title.replaceAll("[\\\\/:*?\"<>|~!]", "").replaceAll("\\s+", " ").trim();
    }
}
