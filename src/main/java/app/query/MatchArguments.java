package app.query;

/** The arguments a PredicateFactory builds a predicate from. */
public class MatchArguments {
}
