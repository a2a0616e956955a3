/*
 * A growable array list whose removals fill the gap with the last element, so removal needs no
 * shifting and order holds only until something is removed. The same list can act as a small
 * linear map: put, getKey, getValue, containsKey and removeOfKey work only on Entry items and skip
 * the others. Every lookup is a linear scan using == or equals.
 */
package adblock.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

public class DisorderList<E> implements Iterable<E> {

    private static final int DEFAULTCAPACITY = 1000;

    private int count = 0;
    private int initCapacity;
    /**
     * Slots [0, count) hold items; every removal nulls the slot it frees, so slots from count on
     * stay null.
     */
    private Object[] arrs;

    public DisorderList(int capacity) {
        initCapacity = capacity;
        arrs = new Object[capacity];
    }

    public DisorderList() {
        this(DEFAULTCAPACITY);
    }

    /**
     * Returns null both for an empty list and for a stored null.
     */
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
     * Returns the backing array itself, sized to capacity rather than to size().
     */
    public Object[] toArray() {
        return arrs;
    }

    public int size() {
        return count;
    }


    public boolean contains(E e) {
        return indexOf(e) > -1;
    }

    /**
     * Non-Entry items are skipped, so plain elements and entries can share one list; the first
     * entry whose key is == or equal wins.
     */
    public <K, V> int indexOfKey(K k) {
        for (int i = 0; i < count; i++) {
            final Object o = arrs[i];
            if (o instanceof Entry) {
                if (k == ((Entry) o).getKey() || ((Entry) o).getKey().equals(k)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public <K, V> int indexOfValue(V v) {
        for (int i = 0; i < count; i++) {
            final Object o = arrs[i];
            if (o instanceof Entry) {
                if (v == ((Entry) o).getValue() || ((Entry) o).getValue().equals(v)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public <K> boolean containsKey(K k) {
        return indexOfKey(k) > -1;
    }

    public <V> boolean containsValue(V v) {
        return indexOfValue(v) > -1;
    }

    public int indexOf(E e) {
        for (int i = 0; i < count; i++) {
            if (e == arrs[i] || arrs[i].equals(e)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public <K, V> K getKey(int index) {
        Object item = arrs[index];
        if (item instanceof Entry)
            return (K) ((Entry) item).getKey();
        return null;
    }

    public <K, V> V getValue(int index) {
        Object item = arrs[index];
        if (item instanceof Entry)
            return (V) ((Entry) item).getValue();
        return null;
    }

    /**
     * Replaces the value of the first entry whose key matches, else appends a new Entry, so keys
     * stay unique as long as entries arrive only through put.
     */
    public <K, V> void put(K key, V value) {
        Entry<K, V> entry;
        for (int i = 0; i < count; ++i) {
            final Object item = arrs[i];
            if (item instanceof Entry) {
                entry = (Entry<K, V>) item;
                if (entry.getKey() == key || entry.getKey().equals(key)) {
                    entry.v = value;
                    return;
                }
            }
        }
        add((E) new Entry<K, V>(key, value));
    }

    public void add(E e) {
        if (count == arrs.length) {
            // Grows by the constructor capacity each time, not by doubling: 1000 slots become
            // 2000, then 3000.
            Object[] newArrs = new Object[arrs.length + initCapacity];
            System.arraycopy(arrs, 0, newArrs, 0, arrs.length);
            arrs = newArrs;
        }
        arrs[count] = e;
        count++;
    }

    public void remove(int index) {
        if (index >= 0 && index < count) {
            // Moves the last item into the hole: [a, b, c, d] after remove(1) is [a, d, c].
            // Out-of-range indexes are ignored.
            arrs[index] = arrs[count - 1];
            arrs[count - 1] = null;
            count--;
        }
    }

    public <K, V> boolean removeOfKey(K k) {
        Object o;
        for (int i = 0; i < count; i++) {
            o = arrs[i];
            if (o instanceof Entry) {
                if (k == ((Entry) o).getKey() || ((Entry) o).getKey().equals(k)) {
                    arrs[i] = arrs[count - 1];
                    arrs[count - 1] = null;
                    count--;
                    return true;
                }
            }
        }
        return false;
    }

    public boolean remove(Object e) {
        for (int i = 0; i < count; i++) {
            // Removes only the first match, using the same swap-with-last step.
            if (e == arrs[i] || arrs[i].equals(e)) {
                arrs[i] = arrs[count - 1];
                arrs[count - 1] = null;
                count--;
                return true;
            }
        }
        return false;
    }

    public void clear() {
        count = 0;
        // The new array has DEFAULTCAPACITY slots, whatever capacity the list was built with.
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
        // Visits [0, count) directly, without creating an iterator.
        for (int i = 0; i < count; i++) {
            action.accept((E) arrs[i]);
        }
    }

    /**
     * Reads the list's count and array on every call, so adds or removes during iteration change
     * what it returns.
     */
    class Iter implements Iterator<E> {
        private int index = 0;

        @Override
        public boolean hasNext() {
            return index < count;
        }

        @Override
        public E next() {
            return (E) arrs[index++];
        }

        @Override
        public void remove() {
        }

        @Override
        public void forEachRemaining(Consumer<? super E> action) {
            while (hasNext())
                action.accept(next());
        }
    }

    /**
     * Key and value are stored as Object and cast back on read; put changes v in place.
     */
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



}
