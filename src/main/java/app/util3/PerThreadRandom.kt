/*
 * A RandomSource that gives each thread its own java.util.Random, created by the ThreadLocal on
 * that thread's first getRandom call.
 */
package app.util3

import java.util.Random

internal class PerThreadRandom : RandomSource() {
    private val storage = RandomStorage()

    override fun getRandom(): Random {
        val random = storage.get()
        return random as Random
    }

    private class RandomStorage : ThreadLocal<Random>() {
        override fun initialValue(): Random {
            return Random()
        }
    }
}
