/*
 * Non-final RuntimeException subclass with only the default constructor and no added members.
 */
package f8;

public class l_2 extends RuntimeException {
}
