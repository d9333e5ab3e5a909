/*
 * Declares what the broadcast screen needs from a streaming backend, covering setup, going live,
 * camera and mic control, and hooks tied to the activity lifecycle.
 */
package kr.co.velveza.broadcast

import kr.co.velveza.broadcast.api.BroadcastQuality
import kr.co.velveza.broadcast.api.ChannelInfo
import kr.co.velveza.broadcast.beauty.BeautyLook

internal interface BroadcastController {
    val isReady: Boolean
    val isBroadcasting: Boolean
    var isMicMuted: Boolean

    fun setBeautyLook(look: BeautyLook)

    fun setMicLevelListener(listener: (Float) -> Unit)

    fun setup(
        channel: ChannelInfo,
        quality: BroadcastQuality,
    )

    fun startBroadcast(): Boolean

    fun stopBroadcast()

    /**
     * The completion callback defaults to null, so callers may switch cameras without waiting for
     * a result.
     */
    fun switchCamera(onComplete: (() -> Unit)? = null)

    fun onPreviewLayoutChanged()

    fun onActivityResume()

    fun onActivityPause()

    fun shouldResumeBroadcastAfterInterruption(): Boolean

    fun release()
}
