/*
 * Scans the typed span. A StringBuilder is created only at the first forbidden character, seeded
 * with the text before it, and later kept characters are appended. With no forbidden character,
 * the span is returned as it came.
 */
package moe.zendezo.content;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops the characters a saved file's name may not hold: | ? " &lt; &gt; : / ~ ! *
 * Always returns the kept text, never null: MoeWebView.save calls toString() on it.
 */
public class FileNameFilter implements InputFilter {
    private static final String ILLEGAL = "|?\"<>:/~!*";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder sb = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (ILLEGAL.indexOf(c) != -1) {
                // "a:b" gives "a" at the colon, then "ab".
                if (sb == null) sb = new StringBuilder(source.subSequence(start, i));
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb != null ? sb : source.subSequence(start, end);
    }
}
