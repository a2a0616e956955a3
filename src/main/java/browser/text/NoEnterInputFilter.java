/*
 * Strips carriage returns and line feeds from each edit before it reaches the text.
 */
package browser.text;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops line breaks from what is typed or pasted, keeping the field on one line.
 */
public class NoEnterInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder sb = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c == '\n' || c == '\r') {
                // The builder is created only at the first line break, starting with the
                // characters before it. For "ab\ncd" it starts as "ab" and then gains c and d,
                // giving "abcd".
                if (sb == null)
                    sb = new StringBuilder(source.subSequence(start, i));
            } else if (sb != null) {
                sb.append(c);
            }
        }
        // null keeps the input unchanged.
        return sb;
    }
}
