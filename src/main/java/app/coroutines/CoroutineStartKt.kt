@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Starts this block with [receiver] right away in the current thread, under the thread context of [completion],
 * and resumes [completion] with its outcome unless it suspends.
 */
@Suppress("UNCHECKED_CAST")
internal fun <R, T> (suspend R.() -> T).startCoroutineWith(receiver: R, completion: Continuation<T>) {
    // The block receives the probe-wrapped completion rather than the raw one, so every later
    // resume goes through the probe.
    val probeCompletion = probeCoroutineCreated(completion) // address debug probes
    val result = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, probeCompletion)
        } finally {
            // Runs even when the block throws, so the caller's thread context is back before
            // completion is resumed.
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A synchronous throw becomes the completion's failure; returning here keeps completion
        // from being resumed a second time.
        probeCompletion.resumeWithException(e)
        return
    }
    // A suspended block resumes completion itself later, so only an immediate result is delivered
    // here.
    if (result !== COROUTINE_SUSPENDED) {
        probeCompletion.resume(result as T)
    }
}

/**
 * Runs [block] with [receiver] undispatched in [coroutine]. Returns [COROUTINE_SUSPENDED] while it is suspended or
 * waits for children, throws the cause if it completed exceptionally, and returns its result otherwise.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T, R> undispatchedResult(
    coroutine: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
    } catch (e: Throwable) {
        // Wrapping the throw lets it pass through makeCompletingOnce like any result, so the
        // coroutine records the failure in its state.
        CompletedExceptionally(e)
    }
    return if (result === COROUTINE_SUSPENDED) {
        COROUTINE_SUSPENDED
    } else {
        val state = coroutine.makeCompletingOnce(result)
        // Children are still running; the coroutine completes later, so the caller sees a
        // suspension.
        if (state === COMPLETING_WAITING_CHILDREN) {
            COROUTINE_SUSPENDED
        } else {
            if (state is CompletedExceptionally) throw state.cause
            state.unboxState()
        }
    }
}
