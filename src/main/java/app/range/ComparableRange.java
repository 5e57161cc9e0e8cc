package app.range;

/**
 * Range whose values order themselves through compareTo; isEmpty is redeclared from ClosedRange.
 */
public interface ComparableRange<T extends Comparable<? super T>> extends kotlin.ranges.ClosedRange<T> {
   boolean isBetween(T first, T second);

   @Override
   boolean isEmpty();
}
