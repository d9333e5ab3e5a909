package kr.co.velveza.broadcast.broadcast

import com.amazonaws.ivs.broadcast.SurfaceSource
import kr.co.velveza.broadcast.beauty.BeautyLook

/**
 * A camera that renders beauty-filtered frames into an IVS custom image source. The GPU filter
 * (FilteredBroadcastCamera) and Fenriro LiveBeauty (FenriroBroadcastCamera) implement it.
 */
interface BeautyBroadcastCamera {
  fun setAppZoom(zoom: Float)

  fun setLiveLook(whiten: Boolean, color: Boolean, sharpen: Boolean)

  fun setBeautyLook(look: BeautyLook)

  fun open(surfaceSource: SurfaceSource, width: Int, height: Int, frontCamera: Boolean)

  fun resumeCaptureIfNeeded()

  fun refreshAfterSessionStop()

  fun switchCamera(targetFront: Boolean, onResult: (Boolean) -> Unit)

  fun release()
}
