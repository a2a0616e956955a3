/*
 * Holds a key and its value array, both set once; getData hands out the same array, not a copy.
 */
package adblock;

/**
 * A key with the values that go with it.
 */
public class ObjectBox<K, V> {
	private final K key;
	private final V[] data;

	public ObjectBox(K key, V[] data) {
		this.key = key;
		this.data = data;
	}

	public K getKey() {
		return key;
	}

	public V[] getData() {
		return data;
	}
}
