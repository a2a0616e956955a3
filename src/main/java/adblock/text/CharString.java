package adblock.text;

import java.util.BitSet;

/**
 * A view over the range [start, end) of a shared char array. Sub-strings share the array and are
 * not copied. In search patterns, '^' stands for one char from the separator set.
 */
public final class CharString {
	private static final BitSet SEPARATORS;

	static {
		// The chars a '^' in a pattern may stand for, the separators: every char but '.', ASCII
		// letters, digits, '_', '-' and '%'.
		SEPARATORS = new BitSet();
		for (char c : ".abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_-%".toCharArray()) {
			SEPARATORS.set(c);
		}
		SEPARATORS.flip(0, Character.MAX_VALUE + 1);
	}

	private char[] value;
	private int start, end;
	private int h;

	public CharString(String str) {
		this(str.toCharArray());
	}

	public CharString(char[] data) {
		this.value = data;
		this.start = 0;
		this.end = data.length;
	}

	public CharString(char[] data, int start, int end) {
		this.value = data;
		this.start = start;
		this.end = end;
		// Only end is checked against the array length.
		if (end > data.length) {
			throw new IndexOutOfBoundsException();
		}
	}

	public int length() {
		return end - start;
	}

	/**
	 * Offsets are relative to this view's start, and the result shares the same array.
	 */
	public CharString subCharString(int start) {
		return new CharString(this.value, this.start + start, this.end);
	}

	public CharString subCharString(int start, int end) {
		return new CharString(this.value, this.start + start, this.start + end);
	}

	public final int indexOf(String target, int from) {
		return indexOf(start, end - start, target, 0, target.length(), from);
	}

	/**
	 * The result is relative to sourceOffset. A trailing '^' raises max by one, so the match may
	 * end exactly where the input ends, and a '^' there, lone or last, matches the end. For example,
	 * source "ab" with target "ab^" gives max -1+1=0, and 'b' at index 1 hits the end check, so 0
	 * is returned.
	 */
	public final int indexOf(int sourceOffset, int sourceCount, String target, int targetOffset, final int targetCount, int fromIndex) {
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
		final char first = target.charAt(targetOffset);
		int max = sourceOffset + (sourceCount - targetCount);

		boolean trailingCaret = target.charAt(targetOffset + targetCount - 1) == '^';
		if (trailingCaret) {
			max++;
		}

		for (int i = sourceOffset + fromIndex; i <= max; i++) {
			/* Look for first character. */
			if (first == '^' ? i < sourceOffset + sourceCount && !SEPARATORS.get(source[i]) : source[i] != first) {
				while (++i <= max && (first == '^' ? i < sourceOffset + sourceCount && !SEPARATORS.get(source[i]) : source[i] != first)) {
					;
				}
			}
			/* Found first character, now look at the rest of target */
			if (i <= max) {
				int j = i + 1;
				int end = j + targetCount - 1;
				int k = targetOffset + 1;
				for (; j < end && (trailingCaret && j == sourceOffset + sourceCount || (target.charAt(k) == '^' ? SEPARATORS.get(source[j]) : source[j] == target.charAt(k))); j++, k++) {
					if (trailingCaret && j == sourceOffset + sourceCount - 1) {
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
	 * Passing end is enough here, because fromIndex is clamped to the last position where the
	 * target still fits.
	 */
	public int lastIndexOf(String target) {
		return lastIndexOf(target, end);
	}

	public int lastIndexOf(String target, int fromIndex) {
		return lastIndexOf(start, end - start, target, 0, target.length(), fromIndex);
	}

	/**
	 * Scans right to left for the target's last char, then compares the rest backwards, applying
	 * '^' as in indexOf. Returns the match start relative to sourceOffset, or -1 if there is no
	 * match.
	 */
	public int lastIndexOf(int sourceOffset, int sourceCount, String target, int targetOffset, int targetCount, int fromIndex) {
		char source[] = value;
		int rightIndex = sourceCount - targetCount;
		if (fromIndex < 0) {
			return -1;
		}
		if (fromIndex > rightIndex) {
			fromIndex = rightIndex;
		}
		if (targetCount == 0) {
			return fromIndex;
		}

		int strLastIndex = targetOffset + targetCount - 1;
		char strLastChar = target.charAt(strLastIndex);
		int min = sourceOffset + targetCount - 1;
		int i = min + fromIndex;

		// On any mismatch, step one left and resume scanning for the last char.
		startSearchForLastChar:
		while (true) {
			while (i >= min && (strLastChar == '^' ? !SEPARATORS.get(source[i]) : (source[i] != strLastChar))) {
				i--;
			}
			if (i < min) {
				return -1;
			}
			int j = i - 1;
			int start = j - (targetCount - 1);
			int k = strLastIndex - 1;

			while (j > start) {
				if (target.charAt(k) == '^') {
					if (SEPARATORS.get(source[j])) {
						k--;
						j--;
					} else {
						i--;
						continue startSearchForLastChar;
					}
				} else {
					if (source[j--] != target.charAt(k--)) {
						i--;
						continue startSearchForLastChar;
					}
				}
			}
			return start - sourceOffset + 1;
		}
	}

	/**
	 * Tests if this string ends with the specified suffix.
	 *
	 * @param prefix the suffix.
	 * @return <code>true</code> if the character sequence represented by the
	 * argument is a suffix of the character sequence represented by
	 * this object; <code>false</code> otherwise.
	 */
	public final boolean endsWith(String prefix) {
		return endsWith(prefix, length());
	}

	public final boolean endsWith(String prefix, int offset) {
		return startsWith(prefix, offset - prefix.length());
	}

	/**
	 * Tests if this string starts with the specified prefix.
	 *
	 * @param prefix the prefix.
	 * @return <code>true</code> if the character sequence represented by the
	 * argument is a prefix of the character sequence represented by
	 * this string; <code>false</code> otherwise.
	 */
	public final boolean startsWith(String prefix) {
		return startsWith(prefix, 0);
	}

	/**
	 * toffset is relative to this view's start. A negative offset always returns false. A '^' in
	 * the prefix matches one char from the separator set.
	 */
	public final boolean startsWith(String prefix, int toffset) {
		char ta[] = value;
		int to = start + toffset;
		int po = 0;
		int pc = prefix.length();
		// Note: toffset might be near -1>>>1.
		if ((toffset < 0) || (toffset > length() - pc)) {
			return false;
		}
		while (--pc >= 0) {
			if (prefix.charAt(po) == '^') {
				if (!SEPARATORS.get(ta[to])) {
					return false;
				}
				to++;
				po++;
			} else {
				if (ta[to++] != prefix.charAt(po++)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The hash is cached in h, so a computed value of 0 is recomputed on every call. Only the low
	 * byte of each char is used, so chars that differ only in the high byte hash alike.
	 */
	public int hashCode() {
		int h = this.h;
		if (h == 0) {
			for (int i = start; i < end; i++) {
				h = 31 * h + (value[i] & 0xff);
			}
			this.h = h;
		}
		return h;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof CharString) {
			CharString other = (CharString) obj;
			char[] ch = other.value;
			if (length() != other.length()) {
				return false;
			}
			for (int i = 0; i < length(); i++) {
				if (value[start + i] != ch[other.start + i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public String toString() {
		return new String(value, start, end - start);
	}
}
