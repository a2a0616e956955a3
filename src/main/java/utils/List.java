/*
 * Singly linked list whose firstNode is a permanent sentinel holding no element, so elements start
 * at firstNode.next. lastNode is the sentinel while the list is empty. Elements are appended at
 * lastNode or inserted right after the sentinel. move2head lets a caller that holds a node and its
 * predecessor bring that node to the front. New nodes are made by cloning an existing node and
 * replacing its fields.
 */
package utils;

import java.util.Iterator;
import java.util.function.Consumer;

public class List<E> {
    private final Node firstNode = new Node(null);
    private Node lastNode;
    private int count;

    {
        // Starting lastNode at the sentinel lets addLast link the first element without a special
        // case.
        lastNode = firstNode;
    }

    public boolean contains(E e) {
        Node head = firstNode.next;
        while (head != null) {
            if (e.hashCode() == head.obj.hashCode() && head.obj.equals(e)) {
                return true;
            }
            head = head.next;
        }
        return false;
    }

    /**
     * pre must be node's predecessor. If node was the tail, pre becomes the tail, and count is
     * unchanged.
     */
    public void move2head(Node node, Node pre) {
        if (node == firstNode.next || pre == null) {
            return;
        }
        if (node == lastNode)
            lastNode = pre;
        pre.next = node.next;
        node.next = firstNode.next;
        firstNode.next = node;
    }

    public boolean isEmpty() {
        return this.count == 0;
    }

    public void clear() {
        this.firstNode.next = null;
        this.lastNode = firstNode;
        this.count = 0;
    }

    public E[] toArray(E[] es) {
        Node head = firstNode;
        int i = 0;
        while (head.next != null && i < es.length) {
            es[i] = head.next.obj;
            head = head.next;
            i++;
        }
        return es;
    }

    public int size() {
        return this.count;
    }

    public void forEach(Consumer<E> consumer) {
        Node head = firstNode;
        while (head.next != null) {
            consumer.accept(head.next.obj);
            head = head.next;
        }
    }


    public void addFirst(E e) {
        if (firstNode.next == null) {
            // On an empty list the new node is also the tail, so lastNode moves off the sentinel.
            lastNode = firstNode.next = firstNode.clone(e);
        } else {
            firstNode.next = firstNode.clone(e, firstNode.next);
        }
        count++;
    }

    public void addLast(E e) {
        lastNode = lastNode.next = lastNode.clone(e);
        count++;
    }

    public void add(E e) {
        addLast(e);
    }

    public void add(E... elements) {
        for (E element : elements) {
            addLast(element);
        }
    }

    public boolean remove(Object o) {
        Node head = firstNode;
        while (head.next != null) {
            // Matches by identity first, else by hash then equals. If the tail is removed, its
            // predecessor, possibly the sentinel, becomes lastNode.
            if (head.next.obj == o || (head.next.obj.hashCode() == o.hashCode() && head.next.obj.equals(o))) {
                head.next = head.next.next;
                if (head.next == null)
                    lastNode = head;
                count--;
                return true;
            }
            head = head.next;
        }
        return false;
    }

    public Iterator<E> iterator() {
        return new Iter(firstNode);
    }

    public Node getFirstNode() {
        return firstNode.next;
    }

    public class Node implements Cloneable {
        public E obj;
        public Node next;

        Node(E obj) {
            this.obj = obj;
        }

        Node(E obj, Node next) {
            this.obj = obj;
            this.next = next;
        }

        protected Node clone(E obj, Node next) {
            try {
                // Node implements Cloneable, so super.clone copies this node before its element
                // and link are replaced.
                Node copy = (Node) super.clone();
                copy.obj = obj;
                copy.next = next;
                return copy;
            } catch (CloneNotSupportedException e) {
            }
            return new Node(obj, next);
        }

        protected Node clone(E obj) {
            try {
                Node copy = (Node) super.clone();
                copy.obj = obj;
                copy.next = null;
                return copy;
            } catch (CloneNotSupportedException e) {
            }
            return new Node(obj);
        }
    }

    public class Iter implements Iterator<E> {
        Node head;

        Iter(Node head) {
            this.head = head;
        }

        @Override
        public boolean hasNext() {
            // head starts at the sentinel and stays one node behind the next element returned.
            return head.next != null;
        }

        @Override
        public E next() {
            E obj = head.next.obj;
            head = head.next;
            return obj;
        }

        @Override
        public void remove() {

        }
    }

}
