/*
 * Static helpers for searching, comparing, splitting and hashing char arrays, Strings and byte
 * arrays without building intermediate Strings. The indexOf overloads funnel into two range-based
 * searches that return positions relative to sourceOffset. The hash overloads share one mixing
 * routine, so a CharArray, a char[] and a String with equal contents hash alike. Str wraps a char
 * range as a CharSequence that shares the array.
 */
package adblock.util;

import adblock.text.CharArray;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.List;

public class CharArrays {
    /**
     * Finds the last start at or before fromIndex where tgt's first tgtCount bytes occur in src,
     * comparing bytes as unsigned. It scans backwards for the target's last byte, then checks the
     * rest right to left: src "abcab", tgt "ab" and fromIndex 3 match 'b' at 4 and 'a' at 3,
     * returning 3. src is read from min + fromIndex with no bound check, so fromIndex must stay
     * within src.
     */
    public static int lastIndexOf(byte[] src, int srcCount, byte[] tgt, int tgtCount, int fromIndex) {
        final int min = (tgtCount - 1);
        int i = min + fromIndex;

        int strLastIndex = tgtCount - 1;
        char strLastChar = (char) (tgt[strLastIndex] & 0xff);

        startSearchForLastChar:
        while (true) {
            while (i >= min && ((src[i] & 0xff) != strLastChar)) {
                i--;
            }
            if (i < min) {
                return -1;
            }
            int j = i - 1;
            int start = j - strLastIndex;
            int k = strLastIndex - 1;

            while (j > start) {
                // Masking with 0xff reads each byte as 0 to 255, matching the masked last char.
                final int src_char = src[j--] & 0xff;
                final int tgt_char = tgt[k--] & 0xff;
                if (src_char != tgt_char) {
                    // A mismatch resumes the last-byte scan one position further left.
                    i--;
                    continue startSearchForLastChar;
                }
            }
            return start + 1;
        }
    }

    public static int lastIndexOf(final char[] value, char ch, int fromIndex) {
        // A fromIndex beyond the end is clamped to the last index; a negative one returns -1.
        int off = Math.min(fromIndex, value.length - 1);
        for (; off >= 0; off--) {
            if (value[off] == ch) {
                return off;
            }
        }
        return -1;
    }

    public static final boolean startsWith(String value, char[] str, int offset) {
        // True when all of str occurs in value starting at offset; an empty str is true for any
        // offset from 0 to value.length().
        if (offset < 0 || (str.length > value.length() - offset)) {
            return false;
        }
        int from = offset;
        int to = value.length();
        int po = 0;                 // Index of first character of string to search against.
        int pc = str.length;        // Length of string to search against.
        // Because the range check passed, the loop runs exactly str.length times.
        for (int i = from; (i < to) && (po < pc); i++, po++) {
            if (value.charAt(i) != str[po]) {
                return false;
            }
        }
        return true;
    }

    /**
     * char[] source with a String prefix; offset plus the prefix length must fit within value.
     */
    public static final boolean startsWith(char[] value, String str, int offset) {
        if (offset < 0 || ((offset + str.length()) > value.length)) {
            return false;
        }
        int i = offset;
        int pc = str.length();
        for (int po = 0; po < pc; po++) {
            if (value[i] != str.charAt(po)) {
                return false;
            }
            i++;
        }
        return true;
    }

    public static final boolean startsWith(char[] value, char[] str, int offset) {
        if (offset < 0 || ((offset + str.length) > value.length)) {
            return false;
        }
        int i = offset;
        int pc = str.length;
        for (int po = 0; po < pc; po++) {
            if (value[i] != str[po]) {
                return false;
            }
            i++;
        }
        return true;
    }

    public static final boolean endsWith(char[] value, String str) {
        // A str longer than value gives a negative offset, which startsWith rejects.
        return startsWith(value, str, value.length - str.length());
    }

    public static final int indexOf(String str, char[] data, int offset) {
        return indexOf(str, 0, str.length(), data, 0, data.length, offset);
    }

    public static final int indexOf(char[] str, char[] data, int offset) {
        // str is the source and data the target here, so this finds data within str starting at
        // offset.
        return indexOf(str, 0, str.length, data, 0, data.length, offset);
    }

    public static final int indexOf(char[] value, char ch) {
        return indexOf(value, ch, 0);
    }


    public static final int indexOf(char[] value, char c, int from) {
        for (int i = from; i < value.length; i++) {
            if (value[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public static final String[] split(char[] value, int offset, char c) {
        return split(value, offset, value.length, c);
    }

    /**
     * Splits [start, end) on c and drops empty pieces, so leading, trailing or repeated separators
     * add nothing: "a,,b," split on ',' gives "a" and "b".
     */
    public static final char[][] splitCharArray(char[] value, int start, int end, char c) {
        List<char[]> list = new ArrayList<char[]>();
        CharArrayWriter caw = new CharArrayWriter();
        for (int from = start; from < end; from++) {
            if (value[from] == c) {
                if (caw.size() > 0) {
                    list.add(caw.toCharArray());
                    caw.reset();
                }
            } else {
                // Chars between separators gather in the writer; toCharArray copies them, so each
                // piece is independent of value.
                caw.write(value[from]);
            }
        }
        if (caw.size() > 0) {
            list.add(caw.toCharArray());
        }
        caw.reset();
        return list.toArray(new char[list.size()][]);
    }

    /**
     * String form of splitCharArray with the same rule: no empty pieces, and input made only of
     * separators gives an empty array.
     */
    public static final String[] split(char[] value, int offset, int end, char c) {
        List<String> list = new ArrayList<String>();
        CharArrayWriter caw = new CharArrayWriter();
        for (int from = offset; from < end; from++) {
            if (value[from] == c) {
                if (caw.size() > 0) {
                    list.add(caw.toString());
                    caw.reset();
                }
            } else {
                caw.write(value[from]);
            }
        }
        if (caw.size() > 0) {
            list.add(caw.toString());
        }
        caw.reset();
        return list.toArray(new String[list.size()]);
    }

    /**
     * 比较两个char数组
     */
    public static final boolean equals(char[] a, char[] a2) {
        // Two nulls count as equal here, since the references match.
        if (a == a2) {
            return true;
        }
        if (a == null || a2 == null) {
            return false;
        }

        int length = a.length;
        if (a2.length != length) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            if (a[i] != a2[i]) {
                return false;
            }
        }
        return true;
    }

    public static final boolean equals(char[] value, String str) {
        // Unlike the char[] overload, any null gives false, even when both are null.
        if (value == null || str == null) {
            return false;
        }
        if (value.length != str.length()) {
            return false;
        }
        for (int i = 0; i < value.length; i++) {
            if (value[i] != str.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 和subSequence相似，取子序列，不过该序列是新建的。如果有对一个特别长的char数组取很短的子序列的话，可以释放这部分占用的内存
     *
     */
    public static final char[] subChars(char[] value, int start, int end) {
        // An end before start yields an empty array rather than an exception.
        if (end < start) {
            return new char[0];
        }
        char[] newData = new char[end - start];
        System.arraycopy(value, start, newData, 0, newData.length);
        return newData;
    }

    /**
     * 将char数组包装成一个CharSequence
     *
     */
    private static final CharSequence toCharSequence(char[] value, int start, int count) {
        // The wrapper shares value; nothing is copied.
        return new Str(value, start, count);
    }

    /**
     * Same search as CharArray.indexOf, with a String source. The result is relative to
     * sourceOffset; an empty target returns fromIndex, or sourceCount if fromIndex is past the
     * end.
     */
    public static final int indexOf(String source, int sourceOffset, int sourceCount, char[] target, int targetOffset, final int targetCount, int fromIndex) {
        if (fromIndex >= sourceCount) {
            return (targetCount == 0 ? sourceCount : -1);
        }
        if (fromIndex < 0) {
            fromIndex = 0;
        }
        if (targetCount == 0) {
            return fromIndex;
        }
        final char first = target[targetOffset];
        // Last start that leaves room for the whole target: with offset 0, a source length of 6
        // and a target of 3 give max 3.
        int max = sourceOffset + (sourceCount - targetCount);

        for (int i = sourceOffset + fromIndex; i <= max; i++) {
            /* Look for first character. */
            if (source.charAt(i) != first) {
                while (++i <= max && source.charAt(i) != first) ;
            }

            /* Found first character, now look at the rest of target */
            if (i <= max) {
                int j = i + 1;
                int end = j + targetCount - 1;
                int k = targetOffset + 1;
                for (; j < end && (source.charAt(j) == target[k]); j++, k++) {
                    if (j == sourceOffset + sourceCount - 1) {
                        return i - sourceOffset;
                    }
                }

                if (j == end) {
                    /* Found whole string. */
                    return i - sourceOffset;
                }
            }
        }
        return -1;
    }

    public static final int indexOf(char[] source, int sourceOffset, int sourceCount, char[] target, int targetOffset, final int targetCount, int fromIndex) {
        if (fromIndex >= sourceCount) {
            return (targetCount == 0 ? sourceCount : -1);
        }
        if (fromIndex < 0) {
            fromIndex = 0;
        }
        if (targetCount == 0) {
            return fromIndex;
        }

        final char first = target[targetOffset];
        int max = sourceOffset + (sourceCount - targetCount);

        for (int i = sourceOffset + fromIndex; i <= max; i++) {
            /* Look for first character. */
            if (source[i] != first) {
                while (++i <= max && source[i] != first) ;
            }
            /* Found first character, now look at the rest of target */
            if (i <= max) {
                int j = i + 1;
                int end = j + targetCount - 1;
                int k = targetOffset + 1;
                for (; j < end && (source[j] == target[k]); j++, k++) {
                    if (j == sourceOffset + sourceCount - 1) {
                        return i - sourceOffset;
                    }
                }
                if (j == end) {
                    /* Found whole string. */
                    return i - sourceOffset;
                }
            }
        }
        return -1;
    }


    /**
     * 计算CharArray内容的哈希值
     */
    public static int hash(CharArray ca) {
        // null gives 0; otherwise hashes the wrapped array, which equals ca.hashCode().
        if (ca == null) {
            return 0;
        }
        return hash(ca.getCharArray());
    }

    public static int hash(String str) {
        if (str == null) {
            return 0;
        }

        // Same mixing as hash(char[]) over the String's chars, so hash("ab") equals the hash of
        // the array {'a','b'}. Each char is multiplied and has its index shifted into the top
        // byte, and the running value is rotated left by 5.
        int h = 0;
        int s = 0x9e3779b9;
        int j = 0;
        while (j < str.length()) {
            h = (h << 5 | h >>> 27) ^ (str.charAt(j) * s + (j << 24));
            j++;
        }
        // Final mixing folds the high bits into the low ones before Math.abs.
        h = (h ^ (h >>> 16)) * 0x85ebca6b;
        return Math.abs(h ^ h >>> 13);
    }

    public static int hash(char[] str) {
        if (str == null) {
            return 0;
        }
        int h = 0;
        int s = 0x9e3779b9;
        int j = 0;
        while (j < str.length) {
            h = (h << 5 | h >>> 27) ^ (str[j] * s + (j << 24));
            j++;
        }
        h = (h ^ (h >>> 16)) * 0x85ebca6b;
        return Math.abs(h ^ h >>> 13);
    }

    /**
     * 简单封装一下，实际取子字符串还是共用原来的char[] 这个类简单地实现了CharSequence
     */
    static class Str implements CharSequence {
        /**
         * charAt and subSequence only add start to the index; bounds come from the array itself.
         */
        char value[];

        int start; // 数据起始索引位置
        int count; // 数据长度

        Str(char value[], int start, int count) {
            this.value = value;
            this.start = start;
            this.count = count;
        }

        public int length() {
            return count;
        }

        public char charAt(int index) {
            return value[start + index];
        }

        /**
         * start and end are relative to this view, so nested sub-sequences keep adding to the same
         * array offset.
         */
        public CharSequence subSequence(int start, int end) {
            return new Str(this.value, this.start + start, end - start);
        }

        public String toString() {
            return new String(value, start, count);
        }
    }

}
