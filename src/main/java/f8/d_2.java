/*
 * RuntimeException subclass with only the default constructor and no added members.
 */
package f8;

public final class d_2 extends RuntimeException {
}
