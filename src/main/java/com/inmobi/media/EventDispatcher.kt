/*
 * Routes byte-coded events from the notifier to the owner's component while it is not destroyed
 * and is a ComponentImpl; each code maps to one handler call, and exceptions are logged and
 * reported instead of propagating.
 */
package com.inmobi.media

internal class EventDispatcher(private val owner: ClickHelper, private val handler: EventChannel) : EventNotifier.EventListener {

  override fun onEvent(type: Byte) {
    // Type 4 is filtered out before the when, and codes with no branch, such as 6, do nothing.
    if (!owner.component.isDestroyed && owner.component is ComponentImpl && type != 4.toByte()) {
      try {
        when (type) {
          3.toByte() -> (owner.component as ComponentImpl).handleEventThree(handler)
          2.toByte() -> (owner.component as ComponentImpl).handleEventTwo(handler)
          1.toByte() -> (owner.component as ComponentImpl).handleEventOne(handler)
          0.toByte() -> {
            // Code 0 ignores the channel and only sets state 5 when a tracker exists.
            val hausMetrics = (owner.component as ComponentImpl).stateTracker
            if(hausMetrics!=null)
              hausMetrics.setState(5)
          }
          5.toByte() -> (owner.component as ComponentImpl).handleEventFive(handler)
        }
      } catch (e: Exception) {
        val str = this.owner.logger
        if (str != null) {
          val str2 = this.owner.TAG
          str.error(str2, "SDK encountered unexpected error in handling (" + type + ") event; " + e.message)
        }
        ErrorReporter.report(ErrorEvent(e))
      }
    }
  }
}
