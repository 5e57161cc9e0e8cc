/*
 * Static int and long helpers that each forward their arguments unchanged to the method of the
 * same name in RangesBase, which this class also extends. Callers can use them through this class.
 */
package app.range;

public final class RangesKt extends RangesBase {
   public static int maxOf(int value, int other) {
      return RangesBase.maxOf(value, other);
   }

   public static long maxOf(long value, long other) {
      return RangesBase.maxOf(value, other);
   }

   public static int minOf(int value, int other) {
      return RangesBase.minOf(value, other);
   }

   public static long minOf(long value, long other) {
      return RangesBase.minOf(value, other);
   }

   public static int coerceIn(int value, int minimum, int maximum) {
      return RangesBase.coerceIn(value, minimum, maximum);
   }

   /**
    * Unlike the int overload, the long coerceIn takes its bounds as one ClosedRange<Long> instead
    * of two separate values.
    */
   public static long coerceIn(long value, kotlin.ranges.ClosedRange<Long> range) {
      return RangesBase.coerceIn(value, range);
   }

   public static kotlin.ranges.IntProgression until(int start, int end) {
      return RangesBase.until(start, end);
   }

   public static kotlin.ranges.IntProgression step(kotlin.ranges.IntProgression progression, int step) {
      return RangesBase.step(progression, step);
   }

   public static kotlin.ranges.IntProgression downTo(int start, int end) {
      return RangesBase.downTo(start, end);
   }
}
