// Stand-ins for internal classes of the InMobi ads SDK (not served by any registry; names as the app's
// code uses them): viewability measurement, the app context, error reporting and the click helper.
package com.inmobi.media

import android.content.Context
import android.util.Log
import com.iab.omid.library.inmobi.adsession.AdSessionContext
import com.iab.omid.library.inmobi.adsession.VerificationScriptResource
import com.inmobi.commons.core.configs.AdConfig

abstract class ViewabilityBase {
    /** The measurement script used when none was stored. */
    val defaultOmidJs: String = ""

    abstract fun createSessionContext(
        verificationScriptResources: List<VerificationScriptResource>,
        contentUrl: String?,
        customReferenceData: String?
    ): AdSessionContext
}

object AppContext {
    private var context: Context? = null

    @JvmStatic
    fun setContext(context: Context?) {
        this.context = context?.applicationContext
    }

    @JvmStatic
    fun getContext(): Context? = context
}

class OmidConfigurator {
    var config: AdConfig.OmidConfig? = null
        private set

    fun configure(config: AdConfig.OmidConfig) {
        this.config = config
    }

    companion object {
        @JvmField
        val instance = OmidConfigurator()
    }
}

class ErrorEvent(val error: Exception)

object ErrorReporter {
    val instance: ErrorReporter
        get() = this

    fun report(event: ErrorEvent) {
        Log.e("InMobi", "SDK error", event.error)
    }
}

interface EventNotifier {
    interface EventListener {
        fun onEvent(type: Byte)
    }
}

class StateTracker {
    private var current = 0

    fun setState(state: Int) {
        current = state
    }
}

/** A component that handles the player events an EventDispatcher hands it; each is written to the log. */
open class ComponentImpl(renderListener: RenderListener?) : Component(renderListener) {
    @JvmField
    var stateTracker: StateTracker? = StateTracker()

    fun handleEventOne(channel: EventChannel) = Log.d("InMobi", "event 1")

    fun handleEventTwo(channel: EventChannel) = Log.d("InMobi", "event 2")

    fun handleEventThree(channel: EventChannel) = Log.d("InMobi", "event 3")

    fun handleEventFive(channel: EventChannel) = Log.d("InMobi", "event 5")
}

class ClickHelper(val component: Component, val logger: ErrorLogger?) {
    @JvmField
    val TAG: String = "ClickHelper"

    class ErrorLogger {
        fun error(tag: String, message: String) {
            Log.e(tag, message)
        }
    }
}
