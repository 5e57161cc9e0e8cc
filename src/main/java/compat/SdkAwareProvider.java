/*
 * Chooses the counter by platform level: a LegacyCounter at SDK 34 or above, or when the level
 * cannot be read, and otherwise the superclass counter. The level is read once by reflection when
 * the holder class is first used, then cached.
 */
package compat;

import app.util3.Counter;

import compat2.ThrowableSuppressor;

import counters.LegacyCounter;

import java.lang.reflect.Field;

/**
 * Returns a {@link LegacyCounter} when the SDK level is 34 or higher, or cannot be read.
 */
public class SdkAwareProvider extends ThrowableSuppressor {

    private static final class SdkVersionHolder {
        public static final SdkVersionHolder instance = new SdkVersionHolder();
        public static final Integer sdkInt;
        static {
            Integer sdkInt2;
            try {
                // Read Build.VERSION.SDK_INT by reflection
                Class<?> c = Class.forName("android.os.Build$VERSION");
                Field sdk = c.getField("SDK_INT");
                Object obj = sdk.get(null);
                sdkInt2 = (obj instanceof Integer) ? (Integer) obj : null;
            } catch (Throwable ignore) {
                sdkInt2 = null;
            }

            // A missing or non-positive level is stored as null, and isSdkAtLeast treats null as
            // meeting any version.
            if (sdkInt2 == null || sdkInt2 <= 0) {
                sdkInt = null;
            } else
                sdkInt = sdkInt2;
        }
    }

    private boolean isSdkAtLeast(int sdkVersion) {
        final Integer sdkVersionInt = SdkVersionHolder.instance.sdkInt;
        if (sdkVersionInt == null) {
            return true;
        }
        return sdkVersionInt >= sdkVersion;
    }

    @Override
    public Counter getCounter() {
        // For example, level 33 gives 33 >= 34 false, so the superclass counter is returned; level
        // 34 or null gives LegacyCounter.
        if (isSdkAtLeast(34)) {
            return new LegacyCounter();
        }
        return super.getCounter();
    }
}
