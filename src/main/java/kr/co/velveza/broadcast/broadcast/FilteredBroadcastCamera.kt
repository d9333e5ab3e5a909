/*
 * Feeds Camera2 frames through an OpenGL filter into an IVS SurfaceSource. The camera writes into
 * a SurfaceTexture bound to an OES texture. Each new frame posts drawIfNeeded on the GL thread,
 * which latches the frame, adjusts its transform, and renders it with GlFilterRenderer into an EGL
 * window surface over the source's input surface. Two HandlerThreads split the work: the camera
 * handler runs open, close and switch steps, and the GL handler owns the EGL context and texture.
 * Opening follows a fixed chain: bind the source, pick a camera and capture size, build GL (which
 * creates the camera's target surface), open the device, then configure the session; the switch
 * fields track one switch at a time through that chain.
 */
package kr.co.velveza.broadcast.broadcast

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.opengl.EGL14
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import android.view.Surface
import com.amazonaws.ivs.broadcast.ImageDevice
import com.amazonaws.ivs.broadcast.SurfaceSource
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kr.co.velveza.broadcast.beauty.BeautyLook
import kr.co.velveza.broadcast.gl.EglCore
import kr.co.velveza.broadcast.gl.GlFilterRenderer
import kr.co.velveza.broadcast.gl.GlUtil

/**
 * Camera2 SurfaceTexture (OES) → GlFilterRenderer → IVS SurfaceSource input surface.
 */
class FilteredBroadcastCamera(private val context: Context) : BeautyBroadcastCamera {

  /**
   * A non-positive zoom becomes 1; any other value is clamped to 0.5..1.5, so 3.0 gives 1.5 and -1
   * gives 1. drawIfNeeded applies the same clamp when it reads the value.
   */
  override fun setAppZoom(zoom: Float) {
    appZoom = if (zoom > 0f) zoom.coerceIn(0.5f, 1.5f) else 1f
  }

  /**
   * The flags are stored on the caller's thread; the renderer is updated only through the
   * GL-thread post in pushLookToGl.
   */
  override fun setLiveLook(whiten: Boolean, color: Boolean, sharpen: Boolean) {
    lookWhiten = whiten
    lookColor = color
    lookSharpen = sharpen
    pushLookToGl()
  }

  override fun setBeautyLook(look: BeautyLook) {
    beautyLook = look
    pushLookToGl()
  }

  private fun pushLookToGl() {
    // When both whiten and color are off, the renderer gets BeautyLook.OFF whatever look is
    // stored; either flag on sends beautyLook. initGl applies the same rule to a fresh renderer.
    val look = if (!lookWhiten && !lookColor) BeautyLook.OFF else beautyLook
    // The renderer is touched only on the GL thread. If GL is not built yet, glRenderer is null
    // and nothing changes; initGl later picks up the current flags and look.
    glHandler.post { glRenderer?.look = look }
  }

  /**
   * Any open camera is closed before new state is bound, and ensureGlThenOpenCamera then rebuilds
   * GL and opens the device.
   */
  override fun open(surfaceSource: SurfaceSource, width: Int, height: Int, frontCamera: Boolean) {
    cameraHandler.post {
      releaseCameraOnly()
      bindSurface(surfaceSource, width, height, frontCamera)
      ensureGlThenOpenCamera()
    }
  }

  /**
   * Returns without action when no source is bound, a switch is running, no target size is known,
   * or no camera matches the facing. Otherwise it reapplies size and rotation, then does a full GL
   * build and open if no device is open. If a device is still open, only the EGL output surface is
   * replaced.
   */
  override fun resumeCaptureIfNeeded() {
    val source = surfaceSource ?: return
    cameraHandler.post {
      if (switchInProgress) return@post
      if (broadcastTargetW <= 0 || broadcastTargetH <= 0) return@post
      resolveCameraId(useFrontCamera)
      if (deviceId.isEmpty()) return@post
      updateCaptureSizeForDevice()
      source.setSize(broadcastTargetW, broadcastTargetH)
      source.setRotation(ImageDevice.Rotation.ROTATION_0)
      outputSurface = source.inputSurface
      if (cameraDevice == null) {
        ensureGlThenOpenCamera()
      } else {
        // EGL surfaces belong to the context on the GL thread, so the rebind is posted there.
        glHandler.post { rebindOutputSurface(source.inputSurface) }
      }
    }
  }

  /**
   * Skipped until initGl has finished. The old window surface is released before a new one is
   * created over the given surface; exceptions are logged.
   */
  private fun rebindOutputSurface(surface: Surface?) {
    if (surface == null || !glReady) return
    val core = eglCore ?: return
    try {
      core.releaseSurface(eglOutputSurface)
      eglOutputSurface = core.createWindowSurface(surface)
      outputSurface = surface
    } catch (e: Exception) {
      Log.e(TAG, "rebindOutputSurface", e)
    }
  }

  /**
   * All switch state is cleared first; waiting switch callbacks are dropped without being called.
   * Unlike resumeCaptureIfNeeded, this does not wait for a switch and sets the size only when one
   * is known.
   */
  override fun refreshAfterSessionStop() {
    cameraHandler.post {
      switchInProgress = false
      queuedSwitchTarget = null
      pendingSwitchCallbacks.clear()
      revertFrontOnSwitchFail = null
      val source = surfaceSource ?: return@post
      outputSurface = source.inputSurface
      if (broadcastTargetW > 0 && broadcastTargetH > 0) {
        source.setSize(broadcastTargetW, broadcastTargetH)
        source.setRotation(ImageDevice.Rotation.ROTATION_0)
      }
      resolveCameraId(useFrontCamera)
      if (deviceId.isEmpty()) return@post
      updateCaptureSizeForDevice()
      if (cameraDevice == null) {
        ensureGlThenOpenCamera()
      } else {
        glHandler.post { rebindOutputSurface(source.inputSurface) }
      }
    }
  }

  override fun switchCamera(targetFront: Boolean, onResult: (Boolean) -> Unit) {
    // Already on that facing only counts when no switch is running or queued to leave it.
    if (useFrontCamera == targetFront && !switchInProgress) {
      onResult(true)
      return
    }
    // While a switch runs, each new request overwrites the queued target and adds its callback.
    // Example: during a switch to front, calls for back and then front leave the queued target as
    // front, and completeSwitch(true) gives true to all three callbacks without a second switch.
    if (switchInProgress) {
      queuedSwitchTarget = targetFront
      pendingSwitchCallbacks.add(onResult)
      return
    }
    beginSwitch(targetFront, onResult)
  }

  private fun beginSwitch(targetFront: Boolean, onResult: ((Boolean) -> Unit)? = null) {
    // With no bound source, the callbacks already waiting get false and no switch starts.
    val source = surfaceSource ?: run {
      dispatchSwitchCallbacks(false)
      return
    }
    switchInProgress = true
    onResult?.let { pendingSwitchCallbacks.add(it) }
    // The facing to restore on failure is recorded before the asynchronous work. For a queued
    // switch started from completeSwitch, this is the facing just reached.
    revertFrontOnSwitchFail = useFrontCamera
    cameraHandler.post {
      releaseCameraOnly()
      resolveCameraId(targetFront)
      if (deviceId.isEmpty()) {
        Log.e(TAG, "No camera for facing front=$targetFront")
        failSwitch()
        return@post
      }
      // useFrontCamera changes only after a camera for the target is found, so the failSwitch
      // above reverts to the facing that is unchanged.
      useFrontCamera = targetFront
      updateCaptureSizeForDevice()
      outputSurface = source.inputSurface
      // GL is rebuilt as well as the camera, because the SurfaceTexture buffer size depends on the
      // new camera's capture size.
      ensureGlThenOpenCamera()
    }
  }

  private fun completeSwitch(success: Boolean) {
    // On failure the queued target is dropped, the camera still open is closed, the previous
    // facing is reopened, and every waiting callback gets false.
    if (!success) {
      releaseCameraOnly()
      queuedSwitchTarget = null
      // If no revert facing was recorded, the current facing is reopened.
      val revert = revertFrontOnSwitchFail ?: useFrontCamera
      revertFrontOnSwitchFail = null
      switchInProgress = false
      useFrontCamera = revert
      resolveCameraId(revert)
      if (deviceId.isNotEmpty()) {
        updateCaptureSizeForDevice()
        ensureGlThenOpenCamera()
      }
      dispatchSwitchCallbacks(false)
      return
    }
    val queued = queuedSwitchTarget
    queuedSwitchTarget = null
    // On success with a queued, different facing, another switch starts at once. Callbacks stay
    // pending until the last switch in the chain ends.
    if (queued != null && queued != useFrontCamera) {
      beginSwitch(queued)
      return
    }
    revertFrontOnSwitchFail = null
    switchInProgress = false
    dispatchSwitchCallbacks(true)
  }

  private fun failSwitch() = completeSwitch(false)

  private fun dispatchSwitchCallbacks(success: Boolean) {
    // The list is copied and cleared before any callback runs. A callback that calls switchCamera
    // then adds to an empty list, and its callback is not run in this round.
    val callbacks = pendingSwitchCallbacks.toList()
    pendingSwitchCallbacks.clear()
    callbacks.forEach { it(success) }
  }

  override fun release() {
    // Set before any teardown is posted, so initGl, drawIfNeeded, openCameraInternal and onOpened
    // stop acting at once. The flag is never reset, so a released instance cannot be reopened.
    released.set(true)
    cameraHandler.post {
      releaseCameraOnly()
      surfaceSource = null
      outputSurface = null
      switchInProgress = false
      pendingSwitchCallbacks.clear()
      // Teardown runs camera first, then GL. Both threads are quit from the GL thread once the
      // camera-thread task has finished.
      glHandler.post {
        releaseGlInternal(keepCore = false)
        glThread.quitSafely()
        cameraThread.quitSafely()
      }
    }
  }

  private fun bindSurface(source: SurfaceSource, width: Int, height: Int, frontCamera: Boolean) {
    surfaceSource = source
    useFrontCamera = frontCamera
    broadcastTargetW = width
    broadcastTargetH = height
    // The camera id must be resolved before the capture size, because the size comes from that
    // camera's stream configurations.
    resolveCameraId(frontCamera)
    updateCaptureSizeForDevice()
    source.setSize(width, height)
    source.setRotation(ImageDevice.Rotation.ROTATION_0)
    source.rotateOnConfigurationChanges(true)
    outputSurface = source.inputSurface
  }

  private fun updateCaptureSizeForDevice() {
    // With no matching camera, the capture size falls back to the broadcast size.
    if (deviceId.isEmpty()) {
      captureWidth = broadcastTargetW
      captureHeight = broadcastTargetH
      return
    }
    val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    // isFrontFacing reads the characteristics that resolveCameraId just stored, so front cameras
    // are scored against a 4:3 reference.
    val picked = pickCaptureSize(
      manager,
      deviceId,
      broadcastTargetW,
      broadcastTargetH,
      isFrontFacing(),
    )
    captureWidth = picked.width
    captureHeight = picked.height
    Log.i(
      TAG,
      "capture size ${captureWidth}x${captureHeight} front=${isFrontFacing()} out=${broadcastTargetW}x${broadcastTargetH}",
    )
  }

  /**
   * Picks the output size closest to the target, scoring edge distance plus an
   * aspect-ratio penalty; with [preferFourByThree] the reference ratio is 4:3.
   */
  private fun pickCaptureSize(
    manager: CameraManager,
    cameraId: String,
    targetW: Int,
    targetH: Int,
    preferFourByThree: Boolean,
  ): android.util.Size {
    val map = manager.getCameraCharacteristics(cameraId)
      .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
    // If the camera has no stream configuration map, the target size is returned as is.
    val sizes: Array<android.util.Size> = map?.getOutputSizes(SurfaceTexture::class.java)
      ?: return android.util.Size(targetW, targetH)
    // Edges are compared as long and short edges, so a portrait target such as 720x1280 scores the
    // same as 1280x720.
    val targetLong = maxOf(targetW, targetH)
    val targetShort = minOf(targetW, targetH)
    val targetRatio = if (preferFourByThree) 4f / 3f else targetLong.toFloat() / targetShort.toFloat()
    // Example, target 720x1280 with 4:3: targetLong 1280, targetShort 720, targetRatio 1.333,
    // targetShortEq 960.
    val targetShortEq = if (preferFourByThree) targetLong * 3 / 4 else targetShort
    var best = android.util.Size(targetW, targetH)
    var bestScore = Long.MAX_VALUE
    for (size in sizes) {
      val longEdge = maxOf(size.width, size.height)
      val shortEdge = minOf(size.width, size.height)
      // For that example, only sizes with a long edge from 640 to 1920 and a short edge of at most
      // 1080 are scored.
      if (longEdge < targetLong / 2 || longEdge > targetLong * 3 / 2) continue
      if (shortEdge > targetShort * 3 / 2) continue
      val ratio = longEdge.toFloat() / shortEdge.coerceAtLeast(1).toFloat()
      // Continuing the example: 1280x960 scores 0+0 = 0. For 1280x720, the ratio 1.778 gives a
      // penalty of about 400, plus 240 for the short edge, so 1280x960 wins. Ties keep the earlier
      // size. If nothing passes the filters, the target size itself is returned.
      val ratioPenalty = (abs(ratio - targetRatio) * 900).toInt()
      val sizePenalty = abs(longEdge - targetLong) + abs(shortEdge - targetShortEq)
      val score = (ratioPenalty + sizePenalty).toLong()
      if (score < bestScore) {
        bestScore = score
        best = size
      }
    }
    return best
  }

  private fun ensureGlThenOpenCamera() {
    val out = outputSurface ?: run {
      if (switchInProgress) failSwitch()
      return
    }
    // Sizes are read on the camera thread and passed to the GL thread as values, each at least 1.
    val cw = captureWidth.coerceAtLeast(1)
    val ch = captureHeight.coerceAtLeast(1)
    val ow = broadcastTargetW.coerceAtLeast(1)
    val oh = broadcastTargetH.coerceAtLeast(1)
    // GL is built on the GL thread, and only then is the camera open posted back to the camera
    // thread. This way cameraPreviewSurface exists before openCamera. A GL failure during a switch
    // is resolved on the camera thread.
    glHandler.post {
      try {
        initGl(out, cw, ch, ow, oh)
        cameraHandler.post { openCameraInternal() }
      } catch (e: Exception) {
        Log.e(TAG, "GL init failed", e)
        cameraHandler.post {
          if (switchInProgress) failSwitch()
        }
      }
    }
  }

  /**
   * Rebuilds every GL object, including the EGL context, on each call. The 16x16 offscreen surface
   * makes the context current before any window surface exists, so the texture and renderer can be
   * created. outW and outH are used only for logging.
   */
  private fun initGl(out: Surface, captureW: Int, captureH: Int, outW: Int, outH: Int) {
    if (released.get()) return
    releaseGlInternal(keepCore = false)
    val core = EglCore().also { it.init() }
    eglCore = core
    eglDummySurface = core.createOffscreenSurface(16, 16)
    core.makeCurrent(eglDummySurface)

    oesTextureId = GlUtil.createOesTexture()
    val st = SurfaceTexture(oesTextureId).apply {
      setDefaultBufferSize(captureW, captureH)
      // The listener runs on the GL thread. It marks a frame and posts a draw, so several frames
      // can queue several draws.
      setOnFrameAvailableListener({
        frameAvailable.set(true)
        glHandler.post { drawIfNeeded() }
      }, glHandler)
    }
    surfaceTexture = st
    cameraPreviewSurface = Surface(st)
    eglOutputSurface = core.createWindowSurface(out)

    val renderer = GlFilterRenderer().also { it.init() }
    renderer.look = if (lookWhiten || lookColor) beautyLook else BeautyLook.OFF
    glRenderer = renderer
    glReady = true
    Log.i(TAG, "GL ready capture=${captureW}x${captureH} out=${outW}x${outH}")
  }

  private fun drawIfNeeded() {
    if (!glReady || released.get()) return
    // Only one posted draw per pending frame gets past this point; later draws find the flag
    // already cleared and return.
    if (!frameAvailable.compareAndSet(true, false)) return
    val core = eglCore ?: return
    val st = surfaceTexture ?: return
    val renderer = glRenderer ?: return
    val encoder = eglOutputSurface
    // With no output surface the frame is skipped; the flag is already cleared, so nothing is
    // drawn until the next frame arrives.
    if (encoder == EGL14.EGL_NO_SURFACE) return
    try {
      // Collapse pending frame notifications; updateTexImage latches the latest frame.
      while (frameAvailable.compareAndSet(true, false)) { /* drain */ }
      core.makeCurrent(encoder)
      st.updateTexImage()
      st.getTransformMatrix(stMatrix)
      // Front camera: flip the texture transform vertically.
      if (isFrontFacing()) {
        Matrix.setIdentityM(flipMatrix, 0)
        // Translate then scale maps a vertical coordinate t to 1 - t after stMatrix is applied;
        // for example, 0.25 becomes 0.75.
        Matrix.translateM(flipMatrix, 0, 0f, 1f, 0f)
        Matrix.scaleM(flipMatrix, 0, 1f, -1f, 1f)
        Matrix.multiplyMM(tmpMatrix, 0, flipMatrix, 0, stMatrix, 0)
        System.arraycopy(tmpMatrix, 0, stMatrix, 0, 16)
      }
      val zoom = if (appZoom > 0f) appZoom.coerceIn(0.5f, 1.5f) else 1f
      // When characteristics are missing, the orientation is taken as 90.
      val sensor = characteristics?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
      val rotated = sensor % 180 != 0
      // For a 90 or 270 sensor, the capture dimensions are swapped, so a 1280x960 capture reaches
      // the renderer as 960x1280.
      val captureW = if (rotated) captureHeight else captureWidth
      val captureH = if (rotated) captureWidth else captureHeight
      // The viewport covers the broadcast size, not the capture size.
      GLES20.glViewport(0, 0, broadcastTargetW.coerceAtLeast(1), broadcastTargetH.coerceAtLeast(1))
      GLES20.glClearColor(0f, 0f, 0f, 1f)
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
      renderer.draw(
        oesTextureId,
        stMatrix,
        0f,
        isFrontFacing(),
        zoom,
        captureW,
        captureH,
        broadcastTargetW,
        broadcastTargetH,
      )
      core.swapBuffers(encoder)
    } catch (e: Exception) {
      Log.w(TAG, "drawIfNeeded", e)
    }
  }

  private fun releaseGlInternal(keepCore: Boolean) {
    // glReady is cleared first so drawIfNeeded and rebindOutputSurface stop. The offscreen surface
    // is made current so the texture and renderer deletions act on this context. Each resource is
    // nulled or zeroed after release, so a second call skips what is already gone.
    glReady = false
    val core = eglCore
    if (core != null) {
      try {
        if (eglDummySurface != EGL14.EGL_NO_SURFACE) core.makeCurrent(eglDummySurface)
      } catch (_: Exception) {
      }
    }
    try {
      cameraPreviewSurface?.release()
    } catch (_: Exception) {
    }
    cameraPreviewSurface = null
    try {
      surfaceTexture?.setOnFrameAvailableListener(null)
      surfaceTexture?.release()
    } catch (_: Exception) {
    }
    surfaceTexture = null
    if (oesTextureId != 0) {
      try {
        GLES20.glDeleteTextures(1, intArrayOf(oesTextureId), 0)
      } catch (_: Exception) {
      }
      oesTextureId = 0
    }
    glRenderer?.release()
    glRenderer = null
    if (core != null) {
      core.releaseSurface(eglOutputSurface)
      eglOutputSurface = EGL14.EGL_NO_SURFACE
      core.releaseSurface(eglDummySurface)
      eglDummySurface = EGL14.EGL_NO_SURFACE
      if (!keepCore) {
        core.release()
        eglCore = null
      }
    }
    // Resets the transform so a new SurfaceTexture does not start from the old matrix.
    Matrix.setIdentityM(stMatrix, 0)
  }

  /**
   * deviceId is cleared first, so when no camera matches it stays empty, which callers check.
   * characteristics change only on a match, so they keep the previous camera's values otherwise.
   */
  private fun resolveCameraId(frontCamera: Boolean) {
    val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    deviceId = ""
    var bestFov = -1f
    for (id in manager.cameraIdList) {
      val chars = manager.getCameraCharacteristics(id)
      val facing = chars.get(CameraCharacteristics.LENS_FACING)
      val matches =
        (frontCamera && facing == CameraCharacteristics.LENS_FACING_FRONT) ||
          (!frontCamera && facing == CameraCharacteristics.LENS_FACING_BACK)
      if (!matches) continue
      val caps = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
      // Cameras that report no capability list are still accepted.
      if (caps != null && !caps.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)) {
        continue
      }
      val minFocal = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.minOrNull() ?: 4f
      val physicalSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
      val sensorW = if (physicalSize != null && minFocal > 0.01f) physicalSize.width else 1f
      // The score is sensor width over shortest focal length; with no physical size the width
      // counts as 1. Example: 6.4/4.0 = 1.6 loses to 5.6/2.2 ≈ 2.55. With >=, a tie goes to the
      // later id.
      val fov = sensorW / minFocal
      if (fov >= bestFov) {
        deviceId = id
        bestFov = fov
        characteristics = chars
      }
    }
  }

  /**
   * The preview surface must already exist from initGl. Every failure path ends a running switch
   * as failed. State callbacks arrive on the camera thread because cameraHandler is passed to
   * openCamera.
   */
  private fun openCameraInternal() {
    if (released.get()) return
    if (deviceId.isEmpty()) {
      Log.e(TAG, "No camera for facing front=$useFrontCamera")
      if (switchInProgress) failSwitch()
      return
    }
    if (cameraPreviewSurface == null) {
      Log.e(TAG, "cameraPreviewSurface null — GL not ready")
      if (switchInProgress) failSwitch()
      return
    }
    val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    try {
      manager.openCamera(deviceId, cameraStateCallback, cameraHandler)
    } catch (e: Exception) {
      Log.e(TAG, "openCamera failed", e)
      if (switchInProgress) failSwitch()
    }
  }

  private fun isFrontFacing(): Boolean {
    return characteristics?.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
  }

  private val cameraStateCallback = object : CameraDevice.StateCallback() {
    override fun onOpened(camera: CameraDevice) {
      // Opened after release(): nothing will use or close it, so it is closed here.
      if (released.get()) {
        camera.close()
        return
      }
      cameraDevice = camera
      setupCaptureSession()
    }

    override fun onDisconnected(camera: CameraDevice) {
      // failSwitch starts its reopen through posts, so the releaseCameraOnly below runs first and
      // does not close the newly reopened camera.
      if (switchInProgress) failSwitch()
      releaseCameraOnly()
      // Also closes a device that failed before onOpened stored it.
      camera.close()
    }

    override fun onError(camera: CameraDevice, error: Int) {
      Log.e(TAG, "Camera error $error")
      if (switchInProgress) failSwitch()
      releaseCameraOnly()
      camera.close()
    }
  }

  /**
   * The session has a single output, the SurfaceTexture's surface. The builder is kept in a field
   * because the request is built only in onConfigured.
   */
  private fun setupCaptureSession() {
    val camera = cameraDevice ?: return
    val surface = cameraPreviewSurface ?: return
    try {
      val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
        addTarget(surface)
        set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
        set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, pickFpsRange())
        applyCaptureLook(this)
        applyWideFovCapture(this)
      }
      captureBuilder = builder
      camera.createCaptureSession(
        listOf(surface),
        sessionStateCallback,
        cameraHandler,
      )
    } catch (e: Exception) {
      Log.e(TAG, "setupCaptureSession", e)
      if (switchInProgress) failSwitch()
    }
  }

  private val sessionStateCallback = object : CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) {
      captureSession = session
      try {
        // If releaseCameraOnly cleared the builder before configuration finished, no request is
        // started.
        val request = captureBuilder?.build() ?: return
        session.setRepeatingRequest(request, null, cameraHandler)
        // A switch counts as done only once the repeating request has been accepted.
        if (switchInProgress) completeSwitch(true)
      } catch (e: Exception) {
        Log.e(TAG, "setRepeatingRequest", e)
        if (switchInProgress) failSwitch()
      }
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
      Log.e(TAG, "Capture session configure failed")
      if (switchInProgress) failSwitch()
    }
  }

  /**
   * Applies the supported AF, edge, noise reduction, stabilization and AWB modes.
   */
  private fun applyCaptureLook(builder: CaptureRequest.Builder) {
    // A mode is set only when the camera lists it as available. Continuous-video AF is preferred
    // over continuous-picture, and high-quality edge over fast; noise reduction is set only to
    // fast, and stabilization is set off.
    val chars = characteristics ?: return
    val afModes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
    if (afModes != null) {
      when {
        afModes.contains(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO) ->
          builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
        afModes.contains(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) ->
          builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
      }
    }
    val edgeModes = chars.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES)
    if (edgeModes != null) {
      when {
        edgeModes.contains(CameraMetadata.EDGE_MODE_HIGH_QUALITY) ->
          builder.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_HIGH_QUALITY)
        edgeModes.contains(CameraMetadata.EDGE_MODE_FAST) ->
          builder.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_FAST)
      }
    }
    val noiseModes =
      chars.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES)
    if (noiseModes != null && noiseModes.contains(CameraMetadata.NOISE_REDUCTION_MODE_FAST)) {
      builder.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraMetadata.NOISE_REDUCTION_MODE_FAST)
    }
    val stabilizationModes =
      chars.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)
    if (stabilizationModes != null &&
      stabilizationModes.contains(CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
    ) {
      builder.set(
        CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
        CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF,
      )
    }
    try {
      builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO)
    } catch (_: IllegalArgumentException) {
    }
  }

  /**
   * Full sensor crop region; zoom ratio is the lowest supported for the front
   * camera and 1.0 (clamped to the supported range) otherwise.
   */
  private fun applyWideFovCapture(builder: CaptureRequest.Builder) {
    val chars = characteristics ?: return
    chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)?.let { full ->
      builder.set(CaptureRequest.SCALER_CROP_REGION, full)
    }
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      try {
        val range = chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) ?: return
        // Example: with a range of 0.6..8, front gets 0.6 and back gets 1.0; with 1.0..8, both get
        // 1.0. A missing range ends only this function.
        val ratio = if (isFrontFacing()) range.lower else 1f.coerceIn(range.lower, range.upper)
        builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, ratio)
      } catch (_: IllegalArgumentException) {
      }
    }
  }

  /**
   * Example: from [15,15], [15,30], [24,30] and [30,30], the filter drops [15,15], and scores are
   * 9, 0 and 6, so [24,30] wins. If no range reaches 24 fps, the first listed is used; with none
   * listed, 24..30 is used.
   */
  private fun pickFpsRange(): Range<Int> {
    val ranges = characteristics?.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
    if (ranges == null || ranges.isEmpty()) return Range(24, 30)
    // Closest range to 24-30 fps among those reaching at least 24 fps.
    return ranges.filter { it.upper >= 24 }
      .minByOrNull { abs(it.lower - 24) + abs(it.upper - 30) }
      ?: ranges[0]
  }

  private fun releaseCameraOnly() {
    // The session is stopped and closed before the device is closed. Each step is guarded, so
    // references are nulled even if a close throws. Clearing captureBuilder keeps a later
    // onConfigured from starting a request.
    try {
      captureSession?.stopRepeating()
    } catch (_: Exception) {
    }
    try {
      captureSession?.close()
    } catch (_: Exception) {
    }
    captureSession = null
    captureBuilder = null
    try {
      cameraDevice?.close()
    } catch (_: Exception) {
    }
    cameraDevice = null
  }

  /**
   * Both threads start when the object is constructed and run until release quits them.
   */
  private val cameraThread = HandlerThread("FilteredBroadcastCamera").apply { start() }
  private val cameraHandler = Handler(cameraThread.looper)
  private val glThread = HandlerThread("FilteredBroadcastGL").apply { start() }
  private val glHandler = Handler(glThread.looper)

  private var surfaceSource: SurfaceSource? = null
  private var outputSurface: Surface? = null
  /**
   * Empty means no camera matched the last facing resolved.
   */
  private var deviceId = ""
  private var characteristics: CameraCharacteristics? = null
  /**
   * The capture size is what the camera delivers into the SurfaceTexture; the broadcast size is
   * what the SurfaceSource receives and what the viewport covers.
   */
  private var captureWidth = 0
  private var captureHeight = 0
  private var broadcastTargetW = 0
  private var broadcastTargetH = 0
  private var useFrontCamera = true
  private var appZoom = 1f
  private var lookWhiten = true
  private var lookColor = true
  private var lookSharpen = true
  /**
   * Written on the caller's thread and read in initGl on the GL thread.
   */
  @Volatile
  private var beautyLook: BeautyLook = BeautyLook()

  /**
   * Switch state: the running flag, the latest queued facing, the facing to restore on failure,
   * and callbacks waiting for the result.
   */
  private var switchInProgress = false
  private var queuedSwitchTarget: Boolean? = null
  private var revertFrontOnSwitchFail: Boolean? = null
  private val pendingSwitchCallbacks = mutableListOf<(Boolean) -> Unit>()

  private var cameraDevice: CameraDevice? = null
  private var captureSession: CameraCaptureSession? = null
  private var captureBuilder: CaptureRequest.Builder? = null
  /**
   * Created by initGl over the SurfaceTexture; it is the camera's only capture target.
   */
  private var cameraPreviewSurface: Surface? = null

  private var eglCore: EglCore? = null
  /**
   * EGL_NO_SURFACE means none exists; drawIfNeeded skips frames while the output is in this state.
   */
  private var eglOutputSurface: EGLSurface = EGL14.EGL_NO_SURFACE
  private var eglDummySurface: EGLSurface = EGL14.EGL_NO_SURFACE
  private var oesTextureId = 0
  private var surfaceTexture: SurfaceTexture? = null
  private var glRenderer: GlFilterRenderer? = null
  private var glReady = false

  /**
   * Set by the SurfaceTexture listener and cleared by drawIfNeeded.
   */
  private val frameAvailable = AtomicBoolean(false)
  private val released = AtomicBoolean(false)
  private val stMatrix = FloatArray(16)
  private val flipMatrix = FloatArray(16)
  private val tmpMatrix = FloatArray(16)

  companion object {
    private const val TAG = "FilteredBroadcastCamera"
  }
}
