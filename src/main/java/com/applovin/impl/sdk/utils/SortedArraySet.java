/*
 * Set backed by two collections kept in step: an ArrayList in ascending compareTo order, for index
 * access and binary search, and a HashSet, for membership. Every mutator updates both. contains
 * and containsAll read only the hash set, while size, iteration and arrays come from the list.
 */
package com.applovin.impl.sdk.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.RandomAccess;
import java.util.Set;

/**
 * A sorted set implementation which performs the operations in a way similar to non sorted sets
 * and ensures fast specific values lookup
 * through {@link #indexOf(Comparable)}, {@link #lowerBound(Comparable)} and {@link #upperBound(Comparable)}.
 * It also allows for fast retrieval of the last value in the set via {@link #getLast()} and value
 * replacement via {@link #replaceAt(int, Comparable)}
 *
 * @param <T> The type of elements in the set
 */
@SuppressWarnings({"CollectionAddedToSelf", "unused"})
public class SortedArraySet<T extends Comparable<? super T>> implements Set<T>, RandomAccess {

    // Kept in ascending order, because upperBound, lowerBound and indexOf all binary-search it.
    private final ArrayList<T> items = new ArrayList<>();
    private final HashSet<T> itemSet = new HashSet<>();

    // If t is absent, returns its insertion point: for [2, 5, 9] and t = 7, binarySearch gives -3
    // and ~(-3) = 2. If t is present, steps past entries that are the same object, so t = 5 gives
    // 2.
    public int upperBound(T t) {
        int i = Collections.binarySearch(items, t);
        if (i < 0) {
            return ~i;
        } else {
            T last = getAt(i);
            while (i < size() && last == getAt(i)) {
                i++;
            }
            return i;
        }
    }

    public T getAt(int i) {
        return items.get(i);
    }

    public T getLast() {
        return getAt(size() - 1);
    }

    public T removeAt(int i) {
        T r = items.remove(i);
        itemSet.remove(r);
        return r;
    }

    // Does not re-sort or check for duplicates, so later binary searches depend on value keeping
    // the list's order at position i.
    public void replaceAt(int i, T value) {
        T item = items.get(i);
        itemSet.remove(item);
        items.set(i, value);
        itemSet.add(value);
    }

    public boolean insertSorted(T value) {
        if (contains(value))
            return false;
        // Appending is the fast path for an empty set or for a value that sorts after the last
        // element. Otherwise lowerBound gives the value's sorted position.
        if (!isEmpty() && value.compareTo(getLast()) <= 0) {
            int insertLoc = lowerBound(value);
            items.add(insertLoc, value);
        } else {
            items.add(value);
        }
        return itemSet.add(value);
    }

    @Override
    public boolean add(T t) {
        return insertSorted(t);
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends T> collection) {
        boolean result = false;
        for (T t : collection) {
            // insertSorted runs before the OR, so every element is inserted even after result
            // becomes true.
            boolean r = insertSorted(t);
            result = result || r;
        }
        return result;
    }

    // The hash set is checked first, so the binary search runs only for values already present.
    // Null yields -1.
    public int indexOf(@Nullable T value) {
        if (value != null && contains(value))
            return lowerBound(value);
        return -1;
    }

    // Returns t's index when found, or its insertion point otherwise: for [2, 5, 9], t = 5 gives 1
    // and t = 6 gives 2. The i >= 0 test comes before getAt, so the backward scan never reads
    // index -1.
    public int lowerBound(T t) {
        int i = Collections.binarySearch(items, t);
        if (i < 0) {
            return ~i;
        }
        T first = getAt(i);
        while (i >= 0 && first == getAt(i))
            i--;
        return i + 1;
    }

    @Override
    public void clear() {
        items.clear();
        itemSet.clear();
    }

    @Override
    public boolean contains(@Nullable Object o) {
        return itemSet.contains(o);
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> collection) {
        return itemSet.containsAll(collection);
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        final Iterator<T> it = items.iterator();
        return new Iterator<T>() {
            private T current;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                current = it.next();
                return current;
            }

            @Override
            public void remove() {
                // Removing through the list's own iterator keeps iteration valid. The hash set
                // then drops the element last returned by next.
                it.remove();
                itemSet.remove(current);
            }
        };
    }

    @Override
    public boolean remove(@Nullable Object o) {
        int i = indexOf((T) o);
        if (i == -1)
            return false;
        items.remove(i);
        return itemSet.remove(o);
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> collection) {
        boolean result = false;
        for (Object c : collection) {
            boolean r = remove(c);
            result = result || r;
        }
        return result;
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> collection) {
        boolean result = false;
        // Walks from the end so that removing index i never shifts entries not yet visited.
        for (int i = size() - 1; i >= 0; i--) {
            T input = items.get(i);
            if (collection.contains(input)) continue;
            items.remove(i);
            itemSet.remove(input);
            result = true;
        }
        return result;
    }

    @Override
    public int size() {
        return items.size();
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return items.toArray();
    }

    @NonNull
    @Override
    public <T1> T1[] toArray(@NonNull T1[] t1) {
        return items.toArray(t1);
    }

}
