/*
 * Walks longs from first toward last by step, upward when step is positive and downward otherwise.
 * hasRemaining starts false when that direction cannot reach last, and nextLong returns values
 * until one equals last.
 */
package app.range;

import java.util.NoSuchElementException;

import kotlin.collections.LongIterator;

public final class LongProgressionIterator extends LongIterator {
   private final long step;
   private final long end;
   private boolean hasRemaining;
   private long next;

   public LongProgressionIterator(long first, long last, long step) {
      this.step = step;
      this.end = last;
      boolean hasElements = true;
      long stepValue = this.step;
      if (stepValue > 0L) {
         hasElements = first <= last;
      } else {
         hasElements = first >= last;
      }

      this.hasRemaining = hasElements;
      // When empty, next is set to last, so the first nextLong matches end and throws. With first
      // 10, last 4 and step -3, the values are 10, 7 and 4.
      this.next = this.hasRemaining ? first : last;
   }

   @Override
   public boolean hasNext() {
      return this.hasRemaining;
   }

   @Override
   public long nextLong() {
      long value = this.next;
      if (value == this.end) {
         if (!this.hasRemaining) {
            throw new NoSuchElementException();
         }

         this.hasRemaining = false;
      } else {
         this.next += this.step;
      }

      return value;
   }
}
