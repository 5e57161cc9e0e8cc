package f8;

public final class a_2 extends b_2 {
    /**
     * Static forwarders only; all behavior comes from superclass b_2.
     */
    public static void a(Throwable e, Throwable other) {
        b_2.a(e, other);
    }

    public static String b(Throwable e) {
        return b_2.b(e);
    }
}
