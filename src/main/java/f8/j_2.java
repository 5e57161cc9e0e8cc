/*
 * Subclass of i_2 that adds nothing; h_2 extends it to reach i_2.
 */
package f8;

class j_2 extends i_2 {
}
