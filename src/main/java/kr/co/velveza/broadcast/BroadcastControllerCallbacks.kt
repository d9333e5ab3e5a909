/*
 * Callbacks through which a controller reports readiness, live state and errors.
 */
package kr.co.velveza.broadcast

internal interface BroadcastControllerCallbacks {
    fun onReadyChanged(ready: Boolean)

    fun onBroadcastingChanged(live: Boolean)

    fun onError(message: String)
}
