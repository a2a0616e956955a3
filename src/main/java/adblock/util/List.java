/*
 * A growable array-backed collection: elements live in the first count slots of arrs, add appends
 * and grows the array when it is full, and both remove methods fill the hole with the last
 * element, so order is not kept. clear only resets the count and leaves old references in the
 * array until recycle nulls the unused tail. Iteration and forEach read slots 0 to count-1
 * directly.
 */
package adblock.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

public class List<E> implements Iterable<E> {
    
    private final static int DEFAULTCAPACITY=1000;
    
    private int count=0;
    private Object[] arrs;
    public List(int length){
        arrs=new Object[length];
    }
    
    public List(){
        this(DEFAULTCAPACITY);
    }

    /**
     * Hands out the backing array itself, so its length is the capacity, and slots at or past
     * size() may hold stale or null values.
     */
    public Object[] toArray(){
        return arrs;
    }
    public int size(){
        return count;
    }

    public boolean contains(Object obj){
        return this.indexOf(obj)>-1;
    }

    public int indexOf(Object obj) {
        int i=0;
        for(;i<count;i++){
            // Identity is checked first, then equals on the stored element, and the first match by
            // either wins.
            if(obj==arrs[i] || arrs[i].equals(obj)){
                return i;
            }
        }
        return -1;
    }

    public boolean isEmpty() {
        return size()==0;
    }

    public void add(E e) {
        if(count==arrs.length){
            // Growth is linear, not doubling: a full 1000-slot list becomes 1500, then 2000.
            Object[] newArrs=new Object[arrs.length+500];
            System.arraycopy(arrs,0,newArrs,0,arrs.length);
            arrs=newArrs;
        }
        arrs[count]=e;
        count++;
    }

    public void remove(int index) {
        if(index>=0 && index<count){
            // The last element moves into the removed slot, so removing index 0 from [a,b,c] gives
            // [c,b]. Out-of-range indexes are ignored.
            arrs[index]=arrs[count-1];
            count--;
        }
    }

    public boolean remove(Object obj) {
        int i=0;
        for(;i<count;i++){
            if(obj==arrs[i] || arrs[i].equals(obj)){
                arrs[i]=arrs[count-1];
                count--;
                return true;
            }
        }
        return false;
    }

    public void clear() {
        // The old references stay in arrs until recycle drops them.
        count=0;
    }

    public void recycle() {
        if(count<arrs.length){
            Arrays.fill(arrs,count,arrs.length,null);
        }
    }

    class Iter implements Iterator<E>{
        private final List outer=List.this;
        private int index=0;
        @Override
        public boolean hasNext() {
            return index < outer.count;
        }
        @Override
        public E next() {
            return (E)outer.arrs[index++];
        }
        @Override
        public void remove() {

        }

        @Override
        public void forEachRemaining(Consumer<? super E> action) {
            while (hasNext()){
                action.accept(next());
            }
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
        int i=0;
        for(;i<count;i++){
            action.accept((E)arrs[i]);
        }
    }
}
