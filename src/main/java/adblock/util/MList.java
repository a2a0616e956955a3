/*
 * Keeps elements in an array that grows by its initial capacity whenever it is full, with count
 * marking how many leading slots are in use. Removal moves the last element into the freed slot,
 * so order is not kept after a remove. The list can also act as a small map: put stores
 * MList.Entry pairs, and the key and value lookups scan linearly, skipping elements that are not
 * entries. Iteration and forEach visit only the first count slots.
 */
package adblock.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

public class MList<E> implements Iterable<E> {
	private Object[] arrs;
	private int initCapacity;
	private int count = 0;
	private final static int DEFAULTCAPACITY = 1000;

	public MList(int size) {
		this.initCapacity = size;
		arrs = new Object[initCapacity];

	}

	public MList() {
		this(DEFAULTCAPACITY);
	}

	public E getFirst() {
		if (!isEmpty()) {
			return (E) arrs[0];
		}
		return null;
	}

	public E getLast() {
		if (!isEmpty()) {
			return (E) arrs[count - 1];
		}
		return null;
	}

	public E get(int index) {
		return (E) arrs[index];
	}

	/**
	 * Returns the backing array itself, whose length is the capacity; slots from size() on are
	 * null.
	 */
	public Object[] toArray() {
		return arrs;
	}

	public int size() {
		return count;
	}

	public boolean contains(E value) {
		return indexOf(value) > -1;
	}

	/**
	 * Keys match by identity first, then by the stored key's equals, so stored keys are expected
	 * to be non-null.
	 */
	public <K, V> int indexOfKey(K key) {
		int i = 0;
		while (count > i) {
			Object it = arrs[i];
			if (it instanceof MList.Entry) {
				MList.Entry<K, V> en = (MList.Entry<K, V>) it;
				if (key == en.getKey()
						|| en.getKey().equals(key)) {
					return i;

				}

			}
			i++;
		}
		return -1;

	}

	public <K, V> int indexOfValue(V value) {
		int i = 0;
		while (count > i) {
			Object it = arrs[i];
			if (it instanceof MList.Entry) {
				MList.Entry<K, V> en = (MList.Entry<K, V>) it;
				if (value == en.getValue()
						|| en.getValue().equals(value)) {
					return i;

				}

			}
			i++;
		}
		return -1;

	}

	public <K> boolean containsKey(K key) {
		return (indexOfKey(key) > -1);

	}

	public <V> boolean containsValue(V value) {
		return (indexOfValue(value) > -1);

	}

	/**
	 * The scan stops at count, so the null slots past the end are never compared.
	 */
	public int indexOf(E value) {
		int i = 0;
		while (count > i) {

			if (value == arrs[i] || arrs[i].equals(value)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public <K, V> K getKey(int index) {
		Object obj = arrs[index];
		if (obj instanceof Entry) {
			return ((Entry<K, V>) obj).getKey();
		}
		return null;

	}

	public <K, V> V getValue(int index) {
		Object obj = arrs[index];
		if (obj instanceof Entry) {
			return ((Entry<K, V>) obj).getValue();
		}
		return null;

	}

	/**
	 * Updates the value in place when an entry with an equal key exists, otherwise appends a new
	 * entry, so keys stay unique only when entries go in through put.
	 */
	public <K, V> void put(K key, V value) {
		int i = 0;
		while (count > i) {
			Object it = arrs[i];
			if (it instanceof Entry) {
				Entry<K, V> en = (Entry<K, V>) it;
				if (key == en.getKey()
						|| en.getKey().equals(key)) {
					en.v = value;
					return;
				}

			}
			i++;
		}
		add((E) new Entry<K, V>(key, value));

	}

	public void add(E value) {
		// Grows by initCapacity rather than doubling: with the default 1000, the 1001st add makes
		// the array 2000 long.
		if (count == arrs.length) {
			Object[] narrs = new Object[arrs.length + initCapacity];
			System.arraycopy(arrs, 0, narrs, 0, arrs.length);
			arrs = narrs;
		}
		arrs[count] = value;
		count++;
	}

	public void remove(int index) {
		if (index >= 0 && index < count) {
			// Removing index 0 from [a, b, c] leaves [c, b].
			arrs[index] = arrs[count - 1];
			arrs[count - 1] = null;
			count--;
		}
	}

	public <K, V> boolean removeOfKey(K key) {
		int i = 0;
		while (count > i) {
			Object it = arrs[i];
			if (it instanceof Entry) {
				Entry<K, V> en = (Entry<K, V>) it;
				if (key == en.getKey()
						|| en.getKey().equals(key)) {
					arrs[i] = arrs[count - 1];
					arrs[count - 1] = null;
					count--;
					return true;
				}

			}
			i++;
		}
		return false;

	}

	public boolean remove(Object value) {
		int i = 0;
		while (count > i) {
			if (value == arrs[i] || arrs[i].equals(value)) {
				arrs[i] = arrs[count - 1];
				arrs[count - 1] = null;
				count--;
				return true;

			}
			i++;
		}
		return false;
	}

	/**
	 * Resets to the default capacity whatever size the constructor got, though initCapacity still
	 * sets later growth steps.
	 */
	public void clear() {
		this.count = 0;
		arrs = new Object[DEFAULTCAPACITY];
	}

	public void recycle() {
		if (count < arrs.length) {
			Arrays.fill(arrs, count, arrs.length - 1, null);
		}
	}

	@Override
	public Iterator<E> iterator() {
		return new Iter();
	}

	@Override
	public Spliterator<E> spliterator() {
		return null;
	}

	@Override
	public void forEach(Consumer<? super E> action) {
		for (int i = 0; i < count; i++) {
			action.accept((E) arrs[i]);
		}

	}

	public static class Entry<K, V> {
		Object k = null;
		Object v = null;

		Entry(K k, V v) {
			this.k = k;
			this.v = v;

		}

		public K getKey() {
			return (K) k;
		}

		public V getValue() {
			return (V) v;
		}
	}

	class Iter implements Iterator<E> {
		private int index = 0;
		private final MList list = MList.this;

		public Iter() {
		}

		@Override
		public boolean hasNext() {
			return index < list.count;
		}

		@Override
		public E next() {
			// No bounds check here, so callers must call hasNext first, as forEachRemaining does.
			return (E) list.arrs[index++];
		}

		@Override
		public void forEachRemaining(Consumer<? super E> action) {
			while (hasNext()) {
				action.accept(next());
			}
		}

		@Override
		public void remove() {
		}

	}
}
