/*
 * Builds a predicate from match arguments and a not flag.
 */
package app.match;

import app.query.MatchArguments;

public interface PredicateFactory<R> {

  Predicate<R> create(MatchArguments arguments, boolean not);
}
