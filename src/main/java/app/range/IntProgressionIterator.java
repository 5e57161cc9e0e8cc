/*
 * Walks ints from first toward last by step, upward when step is positive and downward otherwise.
 * hasRemaining starts false when that direction cannot reach last, and nextInt returns values
 * until one equals last.
 */
package app.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
   private final int step;
   private final int end;
   private boolean hasRemaining;
   private int next;

   public IntProgressionIterator(int first, int last, int step) {
      this.step = step;
      this.end = last;
      boolean hasElements = true;
      int stepValue = this.step;
      if (stepValue > 0) {
         hasElements = first <= last;
      } else {
         hasElements = first >= last;
      }

      this.hasRemaining = hasElements;
      // When empty, next is set to last, so the first nextInt matches end and throws. With first
      // 1, last 5 and step 2, the values are 1, 3 and 5.
      this.next = this.hasRemaining ? first : last;
   }

   @Override
   public boolean hasNext() {
      return this.hasRemaining;
   }

   @Override
   public int nextInt() {
      int value = this.next;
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
