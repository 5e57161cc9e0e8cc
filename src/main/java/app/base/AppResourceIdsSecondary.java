package app.base;

public final class AppResourceIdsSecondary {
    
    public static final int resIdA;
    public static final int resIdB;
    public static final int resIdC;

    static {
        // All three share the high half 0x7f14; resIdB and resIdC are consecutive.
        resIdA = 0x7f14013a;
        resIdB = 0x7f1404b4;
        resIdC = 0x7f1404b5;
    }
}
