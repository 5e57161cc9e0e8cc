/*
 * Tests an object, with caller-supplied options, for a match.
 */
package app.match;

public interface Predicate<R> {

  boolean test(R object, Predicate.Options options);

  public static interface Options {

  }
}
