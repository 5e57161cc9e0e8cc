/*
 * Abstract count source; its companion object is itself a Counter that forwards count to the
 * instance Platform.implementation supplies when the companion is initialized.
 */
package app.util3

import app.platform.Platform
import java.io.Serializable

abstract class Counter {
    abstract fun count(): Int

    companion object Shared : Counter(), Serializable {
        private val defaultCounter: Counter = Platform.implementation.getCounter()

        override fun count(): Int {
            return defaultCounter
                .count()
        }
    }
}
