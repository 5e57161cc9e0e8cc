/*
 * Static wrappers that let Java call Kotlin range helpers: maxOf and minOf go straight to Math,
 * and the rest forward to kotlin.ranges.RangesKt.
 */
package app.range;

import kotlin.ranges.ClosedRange;
import kotlin.ranges.IntProgression;

/** The range helpers behind RangesKt: Kotlin's own where Java can call them, Math for maxOf/minOf. */
class RangesBase {
    public static int maxOf(int value, int other) {
        return Math.max(value, other);
    }

    public static long maxOf(long value, long other) {
        return Math.max(value, other);
    }

    public static int minOf(int value, int other) {
        return Math.min(value, other);
    }

    public static long minOf(long value, long other) {
        return Math.min(value, other);
    }

    /**
     * Kotlin's coerceIn throws IllegalArgumentException when minimum exceeds maximum; for example,
     * coerceIn(15, 0, 10) gives 10.
     */
    public static int coerceIn(int value, int minimum, int maximum) {
        return kotlin.ranges.RangesKt.coerceIn(value, minimum, maximum);
    }

    public static long coerceIn(long value, ClosedRange<Long> range) {
        return kotlin.ranges.RangesKt.coerceIn(value, range);
    }

    /**
     * The end is excluded, so until(0, 3) yields 0, 1, 2, and until(3, 3) is empty.
     */
    public static IntProgression until(int start, int end) {
        return kotlin.ranges.RangesKt.until(start, end);
    }

    public static IntProgression step(IntProgression progression, int step) {
        return kotlin.ranges.RangesKt.step(progression, step);
    }

    /**
     * Both ends are included, so downTo(3, 1) yields 3, 2, 1.
     */
    public static IntProgression downTo(int start, int end) {
        return kotlin.ranges.RangesKt.downTo(start, end);
    }
}
