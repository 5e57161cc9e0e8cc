package app.util3

import java.util.Random

/** A Counter whose counts come from a java.util.Random that subclasses supply. */
abstract class RandomSource : Counter() {
    abstract fun getRandom(): Random

    override fun count(): Int = getRandom().nextInt()
}
