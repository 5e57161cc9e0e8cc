/*
 * Declares an empty public class with no members.
 */
package analytics.bridge;

public class AnalyticsStub {
}
