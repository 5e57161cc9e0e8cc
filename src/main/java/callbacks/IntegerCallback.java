package callbacks;

/**
 * Single-method callback taking a boxed Integer, which may therefore be null.
 */
public interface IntegerCallback {
    void invoke(Integer n);
}
