/*
 * The private constructor means a holds the only instance, and the class declares no other
 * members.
 */
package f8;

public final class s_2 {
    public static final s_2 a = new s_2();

    private s_2() {
    }
}
