package com.fenbetia.util;

import com.fenbetia.spi.Timed;
import com.fenbetia.spi.Timestamp;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeMap;

public final class CollectionUtils {
  @Deprecated
  private CollectionUtils() {
  }

  /**
   * Measures similarity between the lists as the longest common subsequence length divided by the edit
   * distance; the result ranges from 0 to 1.
   *
   * @param r1 list 1
   * @param r2 list 2
   * @param cmp A comparator
   * @return similarity between the readings
   */
  public static float similarity(List r1, List r2, Comparator cmp) {
    // Example: [1,2,3] and [2,3,4] give 2 / (6 - 2) = 0.5. Two empty lists give 0f/0f, which is
    // NaN.
    int lcsLen = lcsLengthBy(r1, r2, cmp);
    int edDist = editDistance(r1, r2, cmp);
    // Both counts come from walkMerge, so the lists must be sorted by cmp and free of duplicates.
    return (float) lcsLen / (float) edDist;
  }

  public static <T> T minElement(Collection values) {
    // java.util.Collections.min throws on an empty collection.
    if (!assertionsOff && values.isEmpty()) {
      throw new AssertionError();
    }

    // Only the first Timed element with the smallest timestamp is returned when several tie.
    return (T) Collections.min(values, Timed.byTimestamp);
  }

  /**
   * Returns the maximum of the values, according to the natural order.
   *
   * @param a input value
   * @param b input value
   * @return maximum value
   */
  public static <T extends Comparable> T max(T a, T b) {
    return (T) max(a, b, naturalOrder);
  }

  /**
   * On a tie returns a; min returns b on a tie.
   */
  public static Object max(Object a, Object b, Comparator cmp) {
    return cmp.compare(a, b) >= 0 ? a : b;
  }

  /**
   * Repeats the input string the given number of times.
   *
   * @param input input string
   * @param repeatCount number of repetitions
   * @param delimiter separates each pair of repetitions
   * @return repeated string
   */

  public static String repeatJoin(String input, int repeatCount, String delimiter) {
    // A repeatCount of 0 gives an empty string, and a negative one makes ArrayList throw.
    final List inputRepeated = new ArrayList(repeatCount);
    for (int i = 0; i < repeatCount; ++i) {
      inputRepeated.add(input);
    }
    return join(inputRepeated, delimiter);
  }

  /**
   * Joins the collection's elements to form a string, delimiting each element pair with a value.
   *
   * @param collection input collection; an empty one gives an empty string
   * @param delimiter delimiter between elements
   * @return concatenated string
   */
  public static String join(Collection collection, String delimiter) {
    if (collection.isEmpty()) {
      return "";
    }

    // Sizes the buffer from the first element only; e.g. three elements "ab" with "," reserve 3 *
    // 3 = 9 chars.
    final int perElementCapacity = collection.iterator().next().toString().length() + delimiter.length();
    final int capacity = collection.size() * perElementCapacity;

    final StringBuilder builder = new StringBuilder(capacity);

    // No loop condition is needed: the collection is known to be non-empty, and the last element
    // returns.
    for (Iterator i = collection.iterator(); ; ) {
      builder.append(i.next().toString());
      if (i.hasNext()) {
        builder.append(delimiter);
      } else {
        return builder.toString();
      }
    }
  }

  /**
   * Keeps values whose getTimestamp().millisUntil(target) is at most maxDuration and returns them
   * in a new list.
   */
  public static List filterWithin(Collection values, final long maxDuration, final Timestamp target) {
    return toList(filtered(values, new Filter() {
      public boolean accept(Object v) {
        final Timed value = (Timed) v;
        final Timestamp timestamp = value.getTimestamp();
        final long age = timestamp.millisUntil(target);
        return age <= maxDuration;
      }
    }));
  }

  /**
   * A filtered view of the original iterable.
   */
  public static Iterable filtered(Iterable original, Filter filter) {
    return new FilteredIterable(original, filter);
  }

  public static List union(List xs, List ys) {
    return unionBy(xs, ys, naturalOrder);
  }

  /**
   * TreeMap orders the groups by Timestamp; values in each list keep their input order.
   */
  public static TreeMap groupByKey(List values) {
    final TreeMap map = new TreeMap();
    for (Iterator i = values.iterator(); i.hasNext(); ) {
      final Timed value = (Timed) i.next();
      final Timestamp key = value.getTimestamp();
      List mappedValues = (List) map.get(key);
      if (mappedValues == null) {
        mappedValues = new ArrayList();
        map.put(key, mappedValues);
      }
      mappedValues.add(value);
    }
    return map;
  }

  /**
   * The iterator must support remove, or this throws UnsupportedOperationException on the first
   * match.
   */
  public static void removeIf(Iterable values, Filter selector) {
    for (Iterator i = values.iterator(); i.hasNext(); ) {
      final Object value = i.next();
      if (selector.accept(value)) {
        i.remove();
      }
    }
  }

  public static void removeEqual(Iterable collection, final Object value, final Comparator cmp) {
    removeIf(collection, new Filter() {
      public boolean accept(Object o) {
        return cmp.compare(o, value) == 0;
      }
    });
  }

  /**
   * Example: a list of size 5 with maxSize 3 loses indices 3 and 4. A negative maxSize makes
   * subList throw.
   */
  public static void truncate(List list, int maxSize) {
    if (maxSize < list.size()) {
      list.subList(maxSize, list.size()).clear();
    }
  }

  /**
   * Traverses the lists while merging their contents in the same way as the well known "merge subroutine"
   * (for the merge sort algorithm), reporting each position to the visitor.
   *
   * @param r1 list 1
   * @param r2 list 2
   * @param visitor callback
   */

  public static void walkMerge(List r1, List r2, MergeVisitor visitor, Comparator cmp) {
    // Each check tests assertionsOff first; isSortedBy and isUnique throw IllegalStateException
    // when assertions are off, so this order matters.
    if (!assertionsOff && !isSortedBy(r1, cmp)) {
      throw new AssertionError();
    }
    if (!assertionsOff && !isSortedBy(r2, cmp)) {
      throw new AssertionError();
    }
    if (!assertionsOff && !isUnique(r1, cmp)) {
      throw new AssertionError();
    }
    if (!assertionsOff && !isUnique(r2, cmp)) {
      throw new AssertionError();
    }

    int i, j;

    // On one side running out, the other side's remaining elements are reported, passing that
    // list's size as the exhausted index.
    for (i = 0, j = 0; ; ) {
      if (i < r1.size() && j < r2.size()) {
        final int c = cmp.compare(r1.get(i), r2.get(j));
        if (c < 0) {
          // r1's element precedes r2's element
          visitor.onLeftOnly(i, j);
          i++;
        } else if (c > 0) {
          // r2's element precedes r1's element
          visitor.onRightOnly(i, j);
          j++;
        } else {
          visitor.onBoth(i, j);
          i++;
          j++;
        }
      } else if (i < r1.size()) {
        // r2 is exhausted
        visitor.onLeftOnly(i, r2.size());
        i++;
      } else if (j < r2.size()) {
        // r1 is exhausted
        visitor.onRightOnly(r1.size(), j);
        j++;
      } else {
        break;
      }
    }
  }

  /**
   * Modifies the list to retain only those elements marked as 'true'. Each element of the list is assigned
   * an index, which is equal to the position in the list. The result is, those elements whose index is marked as
   * 'true' remain, the other ones are removed.
   * <p>
   * Note: the original order of the elements is preserved.
   */
  public static void retainMarked(List list, final boolean marks[]) {
    filterByFlags(list, marks, true);
  }

  /**
   * XOR removes each element whose flag differs from val. X must be at least as long as the list,
   * or this throws ArrayIndexOutOfBoundsException.
   */
  private static void filterByFlags(List r1, final boolean X[], boolean val) {
    int index = 0;
    for (Iterator iter1 = r1.iterator(); iter1.hasNext(); ) {
      iter1.next();
      if (X[index] ^ val) {
        iter1.remove();
      }
      index++;
    }
  }

  public static boolean isSorted(Iterable values) {
    return isSortedBy(values, naturalOrder);
  }

  /**
   * Allows equal neighbours, so [1,1,2] is sorted. Throws IllegalStateException while assertions
   * are off.
   */
  public static boolean isSortedBy(Iterable values, Comparator comparator) {
    Assertions.requireEnabled();
    final Iterator iter = values.iterator();
    if (!iter.hasNext()) {
      return true;
    }
    Object prev = iter.next();
    while (iter.hasNext()) {
      final Object cur = iter.next();
      if (comparator.compare(prev, cur) > 0) {
        return false;
      }
      prev = cur;
    }
    return true;
  }

  public static boolean isSubsetOf(Collection smaller, Collection larger) {
    return isSubsetEither(smaller, larger, naturalOrder);
  }

  /**
   * Checks membership pairwise, in O(|smaller| * |larger|) time; the size check gives an early
   * false.
   */
  public static boolean isSubsetOfBy(Collection smaller, Collection larger, Comparator cmp) {
    if (smaller.size() > larger.size()) {
      return false;
    }
    for (Iterator i = smaller.iterator(); i.hasNext(); ) {
      final Object lemma = i.next();
      boolean contains = false;
      for (Iterator j = larger.iterator(); j.hasNext(); ) {
        final Object theorem = j.next();
        if (cmp.compare(theorem, lemma) == 0) {
          contains = true;
          break;
        }
      }
      if (!contains) {
        return false;
      }
    }
    return true;
  }

  public static boolean allEqual(Collection collection, Comparator cmp) {
    if (collection.size() <= 1) {
      return true;
    }
    Object chosen = null;
    for (Iterator i = collection.iterator(); i.hasNext(); ) {
      final Object value = i.next();
      if (chosen == null) {
        chosen = value;
      } else if (cmp.compare(chosen, value) != 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * A null input gives null. UTF-8 is always present on the Java platform, so the catch does not
   * occur in practice.
   */
  public static byte[] toUtf8Bytes(String s) {
    if (s == null) {
      return null;
    }
    try {
      return s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * assertionsOff is set to true below, so every guarded check in this class is skipped.
   */
  private static final boolean assertionsOff;
  private static final Comparator naturalOrder;

  static {
    assertionsOff = true;
    naturalOrder = new Comparator() {
      public int compare(Object a, Object b) {
        return ((Comparable) a).compareTo(b);
      }
    };
  }

  /**
   * Elements with equal toString() text collapse into one entry.
   */
  public static Set toStringSet(Collection collection) {
    final Set set = new HashSet(collection.size());
    for (Iterator i = collection.iterator(); i.hasNext(); ) {
      final Object value = i.next();
      final String key = value.toString();
      set.add(key);
    }
    return set;
  }

  public static void removeDuplicates(Iterable sortedValues) {
    removeAdjacentDuplicates(sortedValues, naturalOrder);
  }

  /**
   * Copies and sorts the values, so the input itself is left unchanged. Throws
   * IllegalStateException while assertions are off.
   */
  public static boolean isUnique(Iterable values, Comparator cmp) {
    Assertions.requireEnabled();

    final List list = new ArrayList();
    for (Iterator i = values.iterator(); i.hasNext(); ) {
      final Object value = i.next();
      list.add(value);
    }
    Collections.sort(list, cmp);

    final Iterator i = list.iterator();
    if (!i.hasNext()) {
      return true;
    }
    Object first = i.next();
    while (i.hasNext()) {
      final Object second = i.next();
      if (first.equals(second)) {
        return false;
      }
      first = second;
    }
    return true;
  }

  /**
   * Tests the smaller collection against the larger; on equal sizes collection2 is tested as a
   * subset of collection1.
   */
  public static boolean isSubsetEither(Collection collection1, Collection collection2, Comparator cmp) {
    return collection1.size() < collection2.size() ? isSubsetOfBy(collection1, collection2, cmp) : isSubsetOfBy(collection2, collection1, cmp);
  }

  /**
   * Counts insertions and deletions only. Example: [1,2,3] and [2,3,4] give 3 + 3 - 2 = 4.
   */
  public static int editDistance(List list1, List list2, Comparator cmp) {
    // Computed as |xs| + |ys| - LCS(xs, ys)

    return list1.size() + list2.size() - lcsLengthBy(list1, list2, cmp);
  }

  public static List toList(Iterable values) {
    final List list = new ArrayList();
    for (Iterator i = values.iterator(); i.hasNext(); ) {
      final Object value = i.next();
      list.add(value);
    }
    return list;
  }

  /**
   * Keeps the first element of each run, e.g. [1,1,2,2] becomes [1,2]. The iterator must support
   * remove.
   */
  public static void removeAdjacentDuplicates(Iterable sortedValues, Comparator cmp) {
    if (!assertionsOff && !isSortedBy(sortedValues, cmp)) {
      throw new AssertionError();
    }

    final Iterator iter = sortedValues.iterator();
    if (!iter.hasNext()) {
      return;
    }
    Object prev = iter.next();
    while (iter.hasNext()) {
      final Object cur = iter.next();
      if (cmp.compare(prev, cur) == 0) {
        iter.remove();
      }
      prev = cur;
    }
    if (!assertionsOff && !isUnique(sortedValues, cmp)) {
      throw new AssertionError();
    }
  }

  public static boolean sameElements(Collection values1, Collection values2, Comparator comparator) {
    if (values1.size() != values2.size()) {
      return false;
    }
    return compareElements(values1, values2, comparator) == 0;
  }

  /**
   * Compares elements in iteration order and returns the first nonzero diff; otherwise the shorter
   * collection sorts first.
   */
  public static int compareElements(Collection collection1, Collection collection2, Comparator comparator) {
    final int size1 = collection1.size();
    final int size2 = collection2.size();
    final int minSize = Math.min(size1, size2);

    // The outer loop body runs exactly once; each path returns.
    for (Iterator iter1 = collection1.iterator(), iter2 = collection2.iterator(); ; ) {
      int current;
      for (current = 0; current < minSize; ++current) {
        final Object element1 = iter1.next();
        final Object element2 = iter2.next();
        final int diff = comparator.compare(element1, element2);
        if (diff != 0) {
          return diff;
        }
      }
      return size1 - size2;
    }
  }

  public static int lcsLength(List r1, List r2) {
    return lcsLengthBy(r1, r2, naturalOrder);
  }

  public static <T extends Comparable> T min(T a, T b) {
    return (T) min(a, b, naturalOrder);
  }

  /**
   * Counts the matches found by walkMerge, which equals the LCS only for sorted, duplicate-free
   * lists.
   */
  public static int lcsLengthBy(List r1, List r2, Comparator cmp) {
    final CountMatches matches = new CountMatches();
    walkMerge(r1, r2, matches, cmp);
    if (!assertionsOff && matches.matches > Math.min(r1.size(), r2.size())) {
      throw new AssertionError();
    }
    return matches.matches;
  }

  public static Object min(Object a, Object b, Comparator cmp) {
    return cmp.compare(a, b) >= 0 ? b : a;
  }

  /**
   * An empty input gives null. On ties the last maximal element wins, because of the >= test.
   */
  public static Object maxOf(Iterable values, Comparator cmp) {
    Object result = null;
    for (Iterator iter = values.iterator(); iter.hasNext(); ) {
      final Object value = iter.next();
      if (result == null || cmp.compare(value, result) >= 0) {
        result = value;
      }
    }
    return result;
  }

  /**
   * Counts the elements of r1 that are absent from r2; both lists must be sorted by cmp and
   * unique.
   */
  public static int countOnlyInFirst(List r1, List r2, Comparator cmp) {
    final CountRemovals removals = new CountRemovals();
    walkMerge(r1, r2, removals, cmp);
    if (!assertionsOff && removals.removals > r1.size()) {
      throw new AssertionError();
    }
    return removals.removals;
  }

  /**
   * Matches are taken from list1, in list1's order; both lists must be sorted by cmp and unique.
   */
  public static List intersect(final List list1, List list2, Comparator cmp) {
    final ArrayList result = new ArrayList(Math.min(list1.size(), list2.size()));
    final MergeVisitor visitor = new MergeVisitor() {
      final List out = result;
      final List source = list1;

      public void onBoth(int i, int j) {
        out.add(source.get(i));
      }

      public void onLeftOnly(int i, int j) {
        // skip
      }

      public void onRightOnly(int i, int j) {
        // skip
      }
    };
    walkMerge(list1, list2, visitor, cmp);
    return result;
  }

  /**
   * Walks both lists from the end backwards; an empty values list is a suffix of any list.
   */
  public static boolean isSuffixOf(List values, List suffixedValues, Comparator cmp) {
    if (values.size() > suffixedValues.size()) {
      return false;
    }
    final ListIterator iter1 = suffixedValues.listIterator(suffixedValues.size());
    final ListIterator iter2 = values.listIterator(values.size());
    while (iter2.hasPrevious()) {
      final Object a = iter2.previous();
      final Object b = iter1.previous();
      if (cmp.compare(a, b) != 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Truncates a string, while adding a suffix to mark truncation.
   * <p>
   * Examples:
   * <code>
   * CollectionUtils.truncateWith("test", 3, ".") = "te."
   * CollectionUtils.truncateWith("test", 3, "...") = "..."
   * CollectionUtils.truncateWith("test", 4, "...") = "test"
   * CollectionUtils.truncateWith("abcd efgh", 8, "...") = "abcd ..."
   * </code>
   *
   * @param input input string
   * @param maxLength max length including token
   * @param token token to be added at the end
   * @return truncated string
   */
  public static String truncateWith(String input, int maxLength, String token) {
    // A zero or negative maxLength gives "" before input or token is read.
    if (maxLength <= 0) {
      return "";
    }
    if (input.length() <= maxLength) {
      return input;
    }
    final int tokenWidth = Math.min(token.length(), maxLength);
    // A token as long as maxLength leaves a body width of 0, so only the token is returned.
    final int bodyWidth = Math.max(maxLength - tokenWidth, 0);
    return input.substring(0, bodyWidth) + token.substring(0, tokenWidth);
  }

  /**
   * Membership is tested with equals via contains, not with cmp. The result keeps r1's order, then
   * appends new r2 elements.
   */
  public static List unionBy(List r1, List r2, Comparator cmp) {
    if (!assertionsOff && !isUnique(r1, cmp)) {
      throw new AssertionError();
    }
    if (!assertionsOff && !isUnique(r2, cmp)) {
      throw new AssertionError();
    }

    final List result = new ArrayList(r1);
    for (Iterator i = r2.iterator(); i.hasNext(); ) {
      final Object value = i.next();
      if (!r1.contains(value)) {
        result.add(value);
      }
    }
    return result;
  }

  /**
   * Short-circuits: second is not consulted when first rejects.
   */
  public static class AndPredicate implements Filter {
    /**
     * Creates a new And predicate.
     *
     * @param a first predicate to apply
     * @param b second predicate to apply
     * @return new predicate
     */
    public static AndPredicate of(Filter a, Filter b) {
      return new AndPredicate(a, b);
    }

    AndPredicate(Filter a, Filter b) {
      first = a;
      second = b;
    }

    public boolean accept(Object o) {
      return first.accept(o) && second.accept(o);
    }

    private final Filter first;
    private final Filter second;
  }

  /**
   * Inverts inner's answer for each object, so accept is true exactly when inner rejects.
   */
  public static class NotPredicate implements Filter {
    /**
     * Creates a new Not predicate.
     *
     * @param filter predicate to negate the result
     * @return new predicate
     */
    public static NotPredicate of(Filter filter) {
      return new NotPredicate(filter);
    }

    NotPredicate(Filter f) {
      inner = f;
    }

    public boolean accept(Object o) {
      return !inner.accept(o);
    }

    private final Filter inner;
  }

  /**
   * @see CollectionUtils#walkMerge for description.
   */
  public interface MergeVisitor {
    /**
     * i indexes the left list and j the right list; when one list is exhausted, its index equals its
     * size.
     */
    void onBoth(int i, int j);

    void onLeftOnly(int i, int j);

    void onRightOnly(int i, int j);
  }
}
