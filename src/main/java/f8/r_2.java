/*
 * a builds a Kotlin Pair from its two arguments, keeping their order as first and second.
 */
package f8;

public final class r_2 {
    public static final <A, B> kotlin.Pair<A, B> a(A first, B second) {
        return new kotlin.Pair<>(first, second);
    }
}
