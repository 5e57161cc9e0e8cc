/*
 * Supplies RandomSource users with the calling thread's own generator, so threads never share one
 * Random instance.
 */
package counters;

import app.util3.RandomSource;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/** Counts from the platform's ThreadLocalRandom. */
public class LegacyCounter extends RandomSource {
    @Override
    public Random getRandom() {
        return ThreadLocalRandom.current();
    }
}
