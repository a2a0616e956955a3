/*
 * Pairs a value with an int index so that it can be kept ordered in a SortedList.
 */
package moe.zendezo.util;

/**
 * A value ordered by its index.
 */
public class SortedItem<T> implements Comparable<SortedItem<T>> {
    private final T value;
    private final int index;

    public SortedItem(T value, int index) {
        this.value = value;
        this.index = index;
    }

    public T get() {
        return value;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int compareTo(SortedItem<T> o) {
        // Integer.compare cannot overflow, unlike subtracting the two indices.
        return Integer.compare(index, o.index);
    }
}
