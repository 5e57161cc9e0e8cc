/*
 * Runs a step for an ad unit that it holds only weakly, then finishes the load based on the short
 * result code it produces. execute turns the unit's state into a code and passes it to complete,
 * which later arrives in onResult. A code of 0 moves an ad unit in state 2 to state 4, then
 * prepares, renders and reports a Component container. Any other code is sent to reportError.
 * onMemoryPressure tells the callback that the request failed for low memory.
 */
package com.inmobi.media

import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode
import java.lang.ref.WeakReference

internal class AdLoadTimeoutTask(adUnit: AdUnit) :
    AdUnitTask(adUnit, 6) {
    /**
     * The weak reference lets the ad unit be collected while this task waits; every method first
     * checks whether it is still there.
     */
    private val adUnitRef: WeakReference<AdUnit> = WeakReference(adUnit)

    override fun execute() {
        when (val adUnit = adUnitRef.get()) {
            // A collected ad unit completes with code 13, and onResult then finds nothing to act
            // on.
            null -> complete(13.toShort())
            else -> adUnit.callback?.let {
                complete(adUnit.resolveErrorCode(it))
            }
        }
    }

    override fun onResult(result: Any) {
        // The result must be a Number, or this cast throws ClassCastException.
        val error = (result as Number).toShort()
        adUnitRef.get()?.run {
            if (error == 0.toShort()) {
                // Only an ad that is still loading moves on to the ready state
                if (2 == this.state.toInt()) {
                    setState(4)
                    val container = this.container
                    val adSession = this.adSession
                    val callback = this.callback
                    when (container) {
                        is Component -> {
                            (container as Component).adSession = adSession
                            container.loadStartTime = loadStartTime
                            onComponentReady()
                            renderComponent()
                            callback?.let {
                                dispatchCallback(it)
                            }
                        }
                        else -> {
                            // A container that is not a Component fails with INTERNAL_ERROR,
                            // although the state has already been set to 4.
                            callback?.let {
                                it.onAdRequestFailed(
                                    this,
                                    InMobiAdRequestStatus(StatusCode.INTERNAL_ERROR)
                                )
                            }
                        }
                    }
                }
            } else reportError(
                WeakReference(callback),
                error,
                InMobiAdRequestStatus(StatusCode.INTERNAL_ERROR)
            )
        }
    }

    override fun onMemoryPressure() {
        super.onMemoryPressure()
        val adUnit = adUnitRef.get() ?: return
        adUnit.callback?.let {
            it.onAdRequestFailed(
                adUnit,
                InMobiAdRequestStatus(StatusCode.LOW_MEMORY)
            )
        }
    }
}
