package com.valronix.util.data;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A simple list of ints.
 */
public class IntList implements Iterable<Integer>, Comparable<IntList> {

  /**
   * Default constructor for default capacity of 10.
   *
   * @return the constructed an empty IntList.
   */
  public static IntList create() {
    return create(10);
  }

  /**
   * Constructor for an empty IntList with the given capacity.
   *
   * @param capacity the initial capacity for the IntList.
   * @return the constructed IntList.
   */
  public static IntList create(int capacity) {
    return create(capacity, 0);
  }

  /**
   * Constructor for an IntList with some initial elements already being added.
   *
   * @param capacity the initial capacity for the IntList.
   * @param initialSize the size of the list initially (i.e. number of zeros).
   * @return the constructed IntList.  Valid indices are in the range [0, initialSize).
   */
  public static IntList create(int capacity, int initialSize) {
    return new IntList(capacity, initialSize);
  }

  /**
   * Protected constructor for an IntList with some initial elements already
   * being initialised to zero.
   *
   * @param capacity the initial capacity for the IntList.
   * @param initialSize the size of the list initially (i.e., the number of
   * elements with default value zero)
   */
  protected IntList(int capacity, int initialSize) {
    if (capacity < 0) {
      throw new IllegalArgumentException("Invalid capacity for IntList: " + capacity);
    }
    if (initialSize < 0 || initialSize > capacity) {
      throw new IllegalArgumentException("Invalid initial size for IntList: "
          + initialSize + " > " + capacity);
    }
    this.data = new int[capacity];
    this.size = initialSize;
  }

  /**
   * Creates an IntList containing the specified values. This is equivalent to creating
   * an empty list with capacity for all the elements, then calling {@link #add(int)}
   * for each element in turn.
   *
   * @param values a collection of integers to add to the list.
   * @return a newly-constructed IntList containing all the elements in <code>values</code>.
   */
  public static IntList create(Collection<? extends Integer> values) {
    // Size is preset to the element count so each set() below passes its bounds check, and
    // elements fill positions in iteration order.
    IntList res = IntList.create(values.size(), values.size());
    int pos = 0;
    for (Integer i : values) {
      // A null would fail on unboxing anyway; checking first puts the failing position in the
      // message.
      if (i == null)
        throw new NullPointerException("Null element in a collection passed to IntList at position " + pos);
      res.set(pos++, i);
    }
    return res;
  }

  /** Protected constructor used by {@link #wrapArray} */
  protected IntList(int[] data) {
    // The array is used as the backing store, not copied, and every slot counts as an element, so
    // size equals data.length.
    this.data = data;
    this.size = data.length;
  }

  /**
   * <p> Returns a new {@link IntList} backed by a given {@link
   * int[]} array. Adds and removes to this list will affect the
   * passed array.
   * </p><p>
   * Warning! Ranges of values outside of [0,size) may be accessed while the list is under
   * construction. The caller needs to ensure that no such accesses occur.
   * </p>
   *
   * @param data The array to wrap
   * @return The wrapping IntList
   */
  public static IntList wrapArray(int[] data) {
    return new IntList(data);
  }

  /**
   * Copies an IntList.
   *
   * @param other the list to be copied.
   */
  public IntList(IntList other) {
    // The whole backing array is copied, spare capacity included, so the copy has the same
    // capacity as the source.
    this.data = Arrays.copyOf(other.data, other.data.length);
    this.size = other.size;
  }

  /**
   * Returns a sorted copy of this IntList.
   *
   * @return a sorted copy of this IntList.
   */
  public IntList sortedCopy() {
    IntList other = new IntList(this);
    other.sort();
    return other;
  }

  /**
   * Returns value at a given position of this list.
   *
   * @param pos the position of <code>this</code> to read.
   * @return the value at the given position.
   */
  public int get(int pos) {
    if (pos < 0 || pos >= size) {
      throw new IllegalArgumentException("Invalid position " + pos
          + " into an IntList of size " + size);
    }
    return data[pos];
  }

  /**
   * Sets the value of this list at the given position.
   *
   * @param pos the position of <code>this</code> to update.
   * @param val the new value.
   */
  public void set(int pos, int val) {
    if (pos < 0 || pos >= size) {
      throw new IllegalArgumentException("Invalid position " + pos
          + " into an IntList of size " + size);
    }
    data[pos] = val;
  }

  /**
   * Retrieves the capacity of this IntList.
   *
   * @return the capacity of this IntList.
   */
  protected int capacity() {
    return data.length;
  }

  /**
   * Adds a new element to the end of the list.  The capacity of this list will be increased if
   * necessary.
   *
   * @param val the value to be appended to the list.
   */
  public void add(int val) {
    // The post-increment raises size before set() runs, so writing at the old size passes set()'s
    // bounds check.
    if (size >= capacity()) {
      expand();
    }
    set(size++, val);
  }

  /**
   * Adds the contents of another IntList.
   * The capacity of this list will be increased if necessary.
   *
   * @param other the list to add into this IntList.
   */
  public void addAll(IntList other) {
    addAll(other.data, 0, other.size);
  }

  /**
   * Adds the contents of an array.
   * The capacity of this list will be increased if necessary.
   *
   * @param vals the array to add into this IntList.
   * @param pos the position to start copying data from, in the array.
   * @param len the length of the array to copy.
   */
  public void addAll(int[] vals, int pos, int len) {
    // Grows to double the capacity or to exactly size + len, whichever is larger, and grows even
    // when the data would just fit. Example: capacity 10, size 8, len 5 gives max(20, 13) = 20.
    if ((size + len) >= capacity()) {
      expand(Math.max(2 * capacity(), size + len));
    }
    // This writes past size directly, so it skips set()'s check. System.arraycopy throws if pos
    // and len fall outside vals.
    System.arraycopy(vals, pos, data, size, len);
    size += len;
  }

  /**
   * Removes the last element of this IntList.
   *
   * @return the value that was removed.
   * @throws NoSuchElementException if list is empty.
   */
  public int remove() {
    // Without this check, get() would throw IllegalArgumentException rather than the documented
    // NoSuchElementException.
    if (size == 0) {
      throw new NoSuchElementException();
    }
    int val = get(size - 1);
    size--;
    return val;
  }

  /**
   * Removes multiple elements of this IntList, considered as a stack.
   *
   * @param toRemove the number of elements to remove.
   * @throws NoSuchElementException if list does not contain enough elements.
   */
  public void removeMany(int toRemove) {
    if (size < toRemove) {
      throw new NoSuchElementException();
    }
    // Only size shrinks; the removed values stay in the array.
    size -= toRemove;
  }

  /**
   * Filters this list based on which elements are contained in a set.
   *
   * @param vals A set of values, such that any value not in the set will be removed
   * from this.
   */
  public void filter(IntHashSet vals) {
    // p counts kept elements and never passes i, so each write lands on a slot already read.
    // Example: [1,2,3] filtered by {1,3} becomes [1,3] with size 2.
    int p = 0;
    for (int i = 0; i < size; ++i) {
      int x = get(i);
      if (vals.contains(x)) {
        // Until the first element is dropped, p equals i and the write is skipped.
        if (p++ < i) {
          set(p - 1, x);
        }
      }
    }
    size = p;
  }

  /**
   * Gets the size of this IntList.
   *
   * @return the number of values stored in this list.
   */
  public int size() { return size; }

  /**
   * Tests whether the IntList is empty.
   *
   * @return true if the IntList is empty.
   */
  public boolean isEmpty() { return size == 0; }

  /**
   * Tests whether the given value is in the IntList.
   *
   * @param val the value to check for.
   * @return true if the IntList contains the given value.
   */
  public boolean contains(int val) {
    for (int i = 0; i < size; ++i) {
      if (get(i) == val) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sorts this IntList. Sorted order is an extrinsic property, and will
   * be invalidated by the addition of new elements.
   */
  public void sort() {
    sortSublist(0, size);
  }

  /**
   * Sorts part of this IntList.  Sorted order is an extrinsic property, and will
   * be invalidated by the addition of new elements.
   *
   * @param l the first index to sort (inclusive).
   * @param r the last index to sort (exclusive).
   * @throws IllegalArgumentException if the range [l,r[ is invalid, where
   * the size of the list is lesser than the end point.
   */
  public void sortSublist(int l, int r) {
    // Only the upper bound is checked here; Arrays.sort itself throws for l > r or l < 0.
    if (r > size) {
      throw new IllegalArgumentException("Invalid range (" + l + "," + r
          + ") in an IntList of size " + size);
    }
    Arrays.sort(data, l, r);
  }

  /**
   * Searches this IntList for the given value.  The IntList must be sorted according
   * to the natural ordering.
   *
   * @param val the value to search for.
   * @return the index of the found value, if the value was found.  Otherwise,
   * the position (index) where a value of val should be inserted, + 1, and negated
   * (to indicate that it was not found).
   */
  public int binarySearch(int val) {
    // The search is limited to [0, size) so spare capacity is never searched. Example: [2,5,9]
    // searching 6 returns -(2) - 1 = -3.
    return Arrays.binarySearch(data, 0, size, val);
  }

  /**
   * Expands the capacity of this IntList.
   */
  private void expand() {
    // Doubling a capacity of 0 would stay 0, so an empty array grows straight to 10.
    if (capacity() == 0) {
      // Initial size if nothing was supplied.
      expand(10);
    } else {
      expand(2 * capacity());
    }
  }

  /**
   * Expands the capacity of this IntList to an explicit size.
   *
   * @param newSize the new capacity of this IntList.
   */
  protected void expand(int newSize) {
    if (capacity() == 0) {
      data = new int[newSize];
    } else {
      // Arrays.copyOf also truncates when newSize is below the current length, which compact()
      // relies on.
      data = Arrays.copyOf(data, newSize);
    }
  }

  /**
   * Compacts the IntList, i.e. size = capacity.
   */
  public void compact() {
    if (size < capacity()) {
      // This reallocates to exactly size elements, dropping all spare capacity.
      expand(size);
    }
  }

  /**
   * Empties the IntList.
   */
  public void clear() {
    // Capacity and old values are kept; only the element count resets.
    size = 0;
  }

  /**
   * Builds an array from this IntList.
   *
   * @return a new compacted array copy of the data.
   */
  public int[] toArray() {
    return Arrays.copyOf(data, size);
  }

  @Override public int hashCode() {
    // Seeding with size and folding with factor 31 keeps equal lists (same size, same elements)
    // equal in hash; overflow wraps. Example: [1,2] gives 2*31+1 = 63, then 63*31+2 = 1955.
    int code = size;
    for (int i = 0; i < size; ++i) {
      code *= 31;
      code += get(i);
    }
    return code;
  }

  @Override public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // An exact class match is required, so a subclass instance never equals a plain IntList with
    // the same contents.
    if (getClass() != obj.getClass()) {
      return false;
    }
    IntList other = (IntList) obj;
    // Equal means same size and same elements in order; capacity is ignored.
    return this.compareTo(other) == 0;
  }

  @Override public String toString() {
    StringBuffer sb = new StringBuffer(3 * size);
    sb.append("[");
    for (int i = 0; i < size; ++i) {
      if (i > 0) {
        sb.append(",");
      }
      sb.append(get(i));
    }
    sb.append("]");
    return sb.toString();
  }

  public long getMemoryUsage() {
    // 2 ints + one pointer
    return 4L * data.length + 16L;
  }

  // Collection data
  protected int[] data;
  private int size = 0;

  /**
   * Lists order by size first and by content only on equal sizes, so [9] sorts before [1,2].
   */
  public int compareTo(IntList o)
  {
    if (this.size < o.size) return -1;
    if (this.size > o.size) return 1;

    for (int i=0; i<this.size; ++i)
    {
      int val = get(i);
      int other = o.get(i);
      if (val < other) return -1;
      if (val > other) return 1;
    }
    return 0;
  }

  /**
   * The iterator reads the live size, so values added during iteration are visited.
   */
  @Override public Iterator<Integer> iterator() {
    return new Iterator<Integer>() {
      private int pos = 0;

      @Override public boolean hasNext() {
        return pos < size;
      }

      @Override public Integer next() {
        if (pos >= size) {
          throw new NoSuchElementException(
              "IntList iterator next() called, but reached the end of the " + size + " elements");
        }

        return get(pos++);
      }

      @Override public void remove() {
        throw new UnsupportedOperationException("IntList.iterator() does not support remove()");
      }
    };
  }

  /** Returns the first value found in both sorted lists, or 0 if there is none. */
  public int intersects(IntList otherList)
  {
    // This walks both lists in one pass and needs both sorted ascending. A result of 0 also occurs
    // when 0 itself is the first shared value.
    int i = 0;
    int j = 0;
    int listASize = size();
    int listBSize = otherList.size();
    while (i < listASize && j < listBSize)
    {
      int aVal = get(i);
      int bVal = otherList.get(j);
      if (aVal == bVal) return aVal;
      // Advancing the side with the smaller value never skips a possible match; cost is O(size +
      // otherList.size).
      if (aVal < bVal) ++i;
      else ++j;
    }
    return 0;
  }
}
