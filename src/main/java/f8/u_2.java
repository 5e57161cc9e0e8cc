/*
 * Single instance in a, whose toString always returns the fixed text "kotlin.Unit".
 */
package f8;

public final class u_2 {
    public static final u_2 a = new u_2();

    private u_2() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
