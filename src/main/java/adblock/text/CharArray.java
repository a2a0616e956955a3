/*
 * Wraps a char array so its contents can serve as a key: equals compares contents and also accepts
 * a bare char[], and hashCode mixes each char with its position. The one-argument constructor
 * keeps the caller's array and getCharArray returns that same array, so writes to it change
 * length, equality and hash. The range constructor, sub and toCharArray copy instead. The indexOf
 * methods scan the array for one char or for a range of a target array.
 */
package adblock.text;

import java.util.Arrays;

public final class CharArray {

    private char[] value;

    public CharArray(char[] ch) {
        this.value = ch;

    }

    /**
     * Copies length chars starting at offset, so the new object shares nothing with ch.
     */
    public CharArray(char[] ch, int offset, int length) {
        this.value = new char[length];
        System.arraycopy(ch, offset, value, 0, length);
    }

    public int length() {
        return value.length;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof CharArray) {
            return Arrays.equals(this.value, ((CharArray) obj).value);
        } else if (obj instanceof char[]) {
            return Arrays.equals(this.value, (char[]) obj);
        }
        return false;
    }

    /**
     * Interned, so equal contents yield the same String instance.
     */
    public String toString() {
        return new String(value).intern();
    }

    @Override
    public int hashCode() {
        // Same steps as CharArrays.hash(char[]), so both give equal values for equal contents; an
        // empty array leaves h at 0 and the result is 0.
        int h = 0;
        int s = 0x9e3779b9;
        int j = 0;
        while (j < value.length) {
            h = (h << 5 | h >>> 27) ^ (value[j] * s + (j << 24));
            j++;
        }
        h = (h ^ (h >>> 16)) * 0x85ebca6b;
        return Math.abs(h ^ h >>> 13);
    }

    public char charAt(int index) {
        return value[index];
    }

    public CharArray sub(int start, int end) {
        return new CharArray(Arrays.copyOfRange(value, start, end));
    }

    public String substring(int start, int end) {
        return new String(value, start, end - start);
    }

    public char[] getCharArray() {
        return value;
    }

    public char[] toCharArray() {
        return Arrays.copyOf(value, this.length());
    }

    public final int indexOf(char ch) {
        return indexOf(ch, 0);
    }

    public final int indexOf(char ch, int from) {
        for (int i = from; i < value.length; i++) {
            if (value[i] == ch) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The result is relative to sourceOffset. A fromIndex at or past sourceCount gives sourceCount
     * for an empty target and -1 otherwise; a negative fromIndex counts as 0.
     */
    public final int indexOf(int sourceOffset, int sourceCount, final char[] target, int targetOffset, final int targetCount, int fromIndex) {
        char source[] = value;
        if (fromIndex >= sourceCount) {
            return (targetCount == 0 ? sourceCount : -1);
        }
        if (fromIndex < 0) {
            fromIndex = 0;
        }
        if (targetCount == 0) {
            return fromIndex;
        }

        char first = target[targetOffset];
        // max is the last start that leaves room for the whole target: offset 0, count 5 and
        // target length 2 give 3.
        int max = sourceOffset + (sourceCount - targetCount);

        for (int i = sourceOffset + fromIndex; i <= max; i++) {
            /* Look for first character. */
            if (source[i] != first) {
                while (++i <= max && source[i] != first) {
					;
				}
            }

            /* Found first character, now look at the rest of target */
            if (i <= max) {
                int j = i + 1;
                int end = j + targetCount - 1;
                int k = targetOffset + 1;
                for (; j < end && source[j] == target[k]; j++, k++) {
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

}
