/*
 * Declares one accessor returning a T; both methods of h_2 return this type.
 */
package f8;

public interface g_2<T> {
    T getValue();
}
