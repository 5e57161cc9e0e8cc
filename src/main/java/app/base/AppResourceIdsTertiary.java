/*
 * Holds two integer constants, set from literal values in a static initializer.
 */
package app.base;

public final class AppResourceIdsTertiary {
    
    public static final int resIdA;
    public static final int resIdB;

    static {
        resIdA = 0x7f160003;
        resIdB = 0x7f160004;
    }
}
