/*
 * FalsePredicate supplies one shared predicate whose test always returns false, and a factory that
 * hands out that same instance whatever arguments or not flag it gets.
 */
package app.match;

import app.query.MatchArguments;

public class FalsePredicate<R> implements Predicate<R> {

  static final FalsePredicate<?> INSTANCE = new FalsePredicate<>();
  private static final FalsePredicateFactory<?> FACTORY = new FalsePredicateFactory<>();

  public static <R> PredicateFactory<R> getInstance() {
    return (PredicateFactory<R>)FACTORY;
  }

  @Override
  public boolean test(R object, Predicate.Options options) {
    return false;
  }

  public static class FalsePredicateFactory<R> implements PredicateFactory<R> {

    @Override
    public Predicate<R> create(MatchArguments arguments, boolean not) {
      // The not flag is ignored, so even a negated request never matches.
      return (Predicate<R>)INSTANCE;
    }
  }
}
