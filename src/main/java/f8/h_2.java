/*
 * Static a and b pass their arguments unchanged to i_2.a and i_2.b and return the resulting g_2. a
 * also takes a k_2 mode.
 */
package f8;

public final class h_2 extends j_2 {
    public static g_2 a(k_2 mode, function.Function0 initializer) {
        return i_2.a(mode, initializer);
    }

    public static g_2 b(function.Function0 initializer) {
        return i_2.b(initializer);
    }
}
