/*
 * Folds a double's 64-bit IEEE bit pattern into an int hash by XORing its high and low halves.
 */
package app.dispatch;

public final class DoubleHashUtil {

    public static int hashDouble(double value) {
        long v = Double.doubleToLongBits(value);
        return (int) (v ^ v >>> 32);
    }
}
