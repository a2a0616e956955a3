/*
 * Inserts by binary search into an ArrayList, so the list never needs a full sort.
 */
package moe.zendezo.util;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps its elements in ascending order; equal elements stay in the order they were added.
 */
public class SortedList<E extends Comparable<? super E>> {
    private final ArrayList<E> list = new ArrayList<>();

    public void add(E e) {
        // When e is absent, binarySearch returns -(insertion point) - 1, e.g. -3 for position 2.
        // When e is present the search may land on any equal element, so the loop steps past all
        // of them and the new element goes last among equals: [1, 2a, 3] plus 2b gives [1, 2a, 2b,
        // 3].
        int i = Collections.binarySearch(list, e);
        if (i < 0) {
            i = -i - 1;
        } else {
            while (i < list.size() && list.get(i).compareTo(e) == 0) i++;
        }
        list.add(i, e);
    }

    public int size() {
        return list.size();
    }

    /**
     * The smallest element, or null when empty.
     */
    public E first() {
        return list.isEmpty() ? null : list.get(0);
    }
}
