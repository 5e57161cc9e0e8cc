/*
 * The states ActionCallback.onStallStateChanged reports: stalled, resumed, terminated.
 */
package app.http

enum class StallState {
	STALLED, RESUMED, TERMINATED
}
