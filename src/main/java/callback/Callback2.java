package callback;

/**
 * Run once when the user confirms an option.
 */
public interface Callback2 {
    void execute();
}
