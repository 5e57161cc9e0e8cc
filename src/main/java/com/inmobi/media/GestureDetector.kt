/*
 * Holds touch-tracking state for a gesture (start and end points, pointer ids, the last event and
 * a JSON event array) plus the Listener it reports to; distance is its only computation.
 */
package com.inmobi.media

import android.view.MotionEvent
import org.json.JSONArray
import kotlin.math.sqrt

class GestureDetector(val mListener: Listener) {
  val tag: String = GestureDetector::class.java.simpleName

  var startX = 0f
  var startY = 0f
  var endX = 0f
  var endY = 0f
  var minDistance = Int.MAX_VALUE
  var spanAngle = 0f

  var lastEvent: MotionEvent? = null

  var activePointerId = MotionEvent.INVALID_POINTER_ID
  var secondPointerId = MotionEvent.INVALID_POINTER_ID

  var eventArray: JSONArray? = null



  interface Listener {
    fun onDown(detector: GestureDetector?)
    fun onScroll(detector: GestureDetector?, e1: MotionEvent?, e2: MotionEvent?)
    fun onFling(detector: GestureDetector?, e1: MotionEvent?, e2: MotionEvent?)
  }

  fun distance(x1: Float, x2: Float, y1: Float, y2: Float): Int {
    val dx = x1 - x2
    val dy = y1 - y2
    // Euclidean distance truncated toward zero; note the order x1, x2, y1, y2, so distance(3, 0,
    // 4, 0) gives sqrt(9 + 16) = 5, and dx = dy = 1 gives 1.414 truncated to 1.
    return sqrt((dx * dx + dy * dy).toDouble()).toInt()
  }
}
