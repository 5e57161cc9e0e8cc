/*
 * Lets Kotlin lambdas be posted with a delay, returning whether postDelayed queued them.
 */
package app.util2

import android.os.Handler

fun Handler.postDelayedBlock(delayMillis: Long, block: () -> Unit) : Boolean =
    postDelayed(Runnable(block), delayMillis)
