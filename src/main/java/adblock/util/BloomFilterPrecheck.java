/*
 * A Bloom filter over CharArray contents: add sets one bit per hash seed in a BitSet of size bits,
 * and mightContain returns false as soon as one of those bits is clear. So false means the element
 * was never added, while true may be a false match.
 */
package adblock.util;

import adblock.text.CharArray;

import java.util.BitSet;

public class BloomFilterPrecheck {
	private final int size;
	private final BitSet bitSet;
	private final int[] hashSeeds;

	public BloomFilterPrecheck(int size, int hashFunctions) {
		this.size = size;
		this.bitSet = new BitSet(size);

		// 生成哈希种子
		hashSeeds = new int[hashFunctions];

		for (int i = 0; i < hashFunctions; i++) {
			hashSeeds[i] = 0x9e3779b9 * i;
		}
	}

	public void clear() {
		bitSet.clear();
	}

	private int[] getHashes(CharArray element) {
		int[] hashes = new int[hashSeeds.length];
		for (int i = 0; i < hashSeeds.length; i++) {
			int h = hashSeeds[i];
			for (int j = 0; j < element.length(); j++) {
				h = (h << 5 | h >>> 27) ^ (element.charAt(j) * 0x9e3779b9 + (j << 24));
			}
			// Final avalanche
			h = (h ^ (h >>> 16)) * 0x85ebca6b;
			h ^= h >>> 13;
			// Taking the remainder before Math.abs keeps each index in [0, size).
			hashes[i] = Math.abs(h%size);
		}
		return hashes;
	}

	/**
	 * 添加元素到过滤器
	 */
	public void add(CharArray element) {
		int[] hashes = getHashes(element);
		for (int hash : hashes) {
			bitSet.set(hash, true);
		}
	}

	/**
	 * 检查元素是否可能存在
	 */
	public boolean mightContain(CharArray element) {
		int[] hashes = getHashes(element);
		for (int hash : hashes) {
			if (!bitSet.get(hash)) {
				return false;
			}
		}
		return true;
	}
}
