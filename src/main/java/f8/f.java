/*
 * Holds the single instance in a, and each call to a() builds a new KotlinVersion from fixed
 * numbers.
 */
package f8;

final class f {
    public static final f a = new f();

    private f() {
    }

    public static final kotlin.KotlinVersion a() {
        return new kotlin.KotlinVersion(1, 8, 10);
    }
}
