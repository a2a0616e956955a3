/*
 * Doubly linked list kept in ascending order of each element's hashCode, which every node caches.
 * add and contains check the end values first, then scan from the end numerically closer to the
 * hash and stop once the order rules out a match further on. remove and iteration ignore the order
 * and walk forward from the first node. count is kept in step by add and remove.
 */
package utils;

import java.util.Iterator;
import java.util.function.Consumer;

public class DoubleList<E> {
    private Node<E> firstNode = null;
    private Node<E> lastNode = null;
    private int count;

    public boolean contains(E e) {
        if (firstNode == null) {
            return false;
        }
        int hash = e.hashCode();
        if (hash < firstNode.hash || hash > lastNode.hash) {
            return false;
        }
        Node<E> head;
        // Example: with hashes 10, 20, 90, a search for 30 has 30 - 10 = 20 below 90 - 30 = 60, so
        // it scans forward and stops at 90.
        if (hash - firstNode.hash < (lastNode.hash - hash)) {
            // 从前往后
            head = firstNode;
            while (head != null) {
                // Several elements may share a hash, so equals decides the match.
                if (head.hash == hash && head.obj.equals(e)) {
                    return true;
                } else if (head.hash > hash) {
                    return false;
                } else {
                    head = head.next;
                }
            }
        } else {
            // 从后往前
            head = lastNode;
            while (head != null) {
                if (head.hash == hash && head.obj.equals(e)) {
                    return true;
                } else if (head.hash < hash) {
                    return false;
                } else {
                    head = head.pre;
                }
            }
        }
        return false;
    }

    public void clear() {
        this.firstNode = null;
        this.lastNode = null;
        this.count = 0;
    }

    /**
     * Copies elements in list order until either the list or es runs out; slots past the list size
     * keep their old values.
     */
    public E[] toArray(E[] es) {
        Node<E> head = firstNode;
        int i = 0;
        while (head != null && i < es.length) {
            es[i] = head.obj;
            head = head.next;
            i++;
        }
        return es;
    }

    public int size() {
        return this.count;
    }

    public void forEach(Consumer<E> consumer) {
        Node<E> head = firstNode;
        while (head != null) {
            consumer.accept(head.obj);
            head = head.next;
        }
    }

    public void add(E e) {
        count++;
        if (firstNode == null) {
            firstNode = lastNode = new Node<>(e);
            return;
        }
        int hash = e.hashCode();
        // A new minimum, or a hash equal to the first, is prepended and a new maximum appended. A
        // hash equal to the last falls through to the scan.
        if (hash <= firstNode.hash) {
            Node<E> temp = firstNode;
            firstNode = new Node<>(e);
            firstNode.next = temp;
            temp.pre = firstNode;
            return;
        }

        if (hash > lastNode.hash) {
            Node<E> temp = lastNode;
            lastNode = new Node<>(e);
            lastNode.pre = temp;
            temp.next = lastNode;
            return;
        }
        Node<E> head;
        if (hash - firstNode.hash < (lastNode.hash - hash)) {
            // 从前往后
            head = firstNode;
            while (head != null) {
                // The first node with a larger hash cannot be firstNode, since smaller or equal
                // hashes were prepended, so pre is non-null and the element lands after any equal
                // hashes.
                if (head.hash > hash) {
                    Node<E> pre = head.pre;
                    Node<E> cur = new Node<>(e);
                    pre.next = cur;
                    cur.next = head;
                    head.pre = cur;
                    cur.pre = pre;
                    return;
                } else {
                    head = head.next;
                }
            }
        } else {
            // 从后往前
            head = lastNode;
            while (head != null) {
                // The first node with a smaller hash cannot be lastNode, so next is non-null and
                // the element lands before any equal hashes. Example: with 10, 20, 90, adding 80
                // steps back from 90 and links 80 between 20 and 90.
                if (head.hash < hash) {
                    Node<E> next = head.next;
                    Node<E> cur = new Node<>(e);
                    head.next = cur;
                    cur.next = next;
                    next.pre = cur;
                    cur.pre = head;
                    break;
                } else {
                    head = head.pre;
                }
            }
        }
    }

    /**
     * Unlinks the first element equal to o, moving firstNode or lastNode when it sits at an end.
     * Returns false when nothing matches.
     */
    public boolean remove(Object o) {
        Node<E> head = firstNode;
        while (head != null) {
            if (head.obj.equals(o)) {
                if (head.pre == null)
                    firstNode = head.next;
                else
                    head.pre.next = head.next;
                if (head.next == null)
                    lastNode = head.pre;
                else
                    head.next.pre = head.pre;
                count--;
                return true;
            }
            head = head.next;
        }
        return false;
    }

    public Iterator<E> iterator() {
        return new Iter<E>(firstNode);
    }

    public Node<E> getFirstNode() {
        return firstNode;
    }

    public static class Node<T> {
        public T obj;
        int hash;
        public Node<T> next;
        Node<T> pre;

        /**
         * obj must be non-null, because its hashCode is read here.
         */
        Node(T obj) {
            this.obj = obj;
            this.hash = obj.hashCode();
        }

        Node(T obj, Node<T> next, Node<T> pre) {
            this.obj = obj;
            this.next = next;
            this.pre = pre;
            this.hash = obj.hashCode();
        }
    }

    public class Iter<T> implements Iterator<T> {
        Node<T> head;

        Iter(Node<T> head) {
            this.head = head;
        }

        @Override
        public boolean hasNext() {
            return head != null;
        }

        @Override
        public T next() {
            T obj = head.obj;
            head = head.next;
            return obj;
        }

        @Override
        public void remove() {

        }
    }

}
