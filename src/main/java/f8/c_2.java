/*
 * Generic interface with one type parameter R and no members.
 */
package f8;

public interface c_2<R> {
}
