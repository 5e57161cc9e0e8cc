package app.range;

/**
 * Range whose values order themselves through compareTo; isEmpty is redeclared from Entity.
 */
public interface ComparableRange<T extends Comparable<? super T>> extends Entity<T> {
   boolean isBetween(T first, T second);

   @Override
   boolean isEmpty();
}
