/*
 * Final RuntimeException that can be built either without arguments or with a message.
 */
package f8;

public final class t_2 extends RuntimeException {
    public t_2() {
    }

    public t_2(String message) {
        super(message);
    }
}
