package f8;

final class f {
    public static final f a = new f();

    private f() {
    }

    /**
     * Each call builds a new e; field a is a separate singleton.
     */
    public static final e a() {
        return new e(1, 8, 10);
    }
}
