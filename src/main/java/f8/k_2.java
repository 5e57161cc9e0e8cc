/*
 * Enum of three constants; h_2.a takes one of them as its mode argument.
 */
package f8;

public enum k_2 {
    SYNCHRONIZED,
    PUBLICATION,
    NONE
}
