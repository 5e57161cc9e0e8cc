/*
 * Callback interface whose single method, execute, takes no arguments and returns nothing.
 */
package callback;

public interface Action {
    void execute();
}
