/*
 * a records other as a suppressed exception of e, and b renders e's stack trace as a string, both
 * through Kotlin.
 */
package f8;

public final class a_2 {
    public static void a(Throwable e, Throwable other) {
        kotlin.ExceptionsKt.addSuppressed(e, other);
    }

    public static String b(Throwable e) {
        return kotlin.ExceptionsKt.stackTraceToString(e);
    }
}
