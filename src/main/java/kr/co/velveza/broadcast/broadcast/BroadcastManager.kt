/*
 * Runs one IVS broadcast session for a live camera stream. It builds the session from a channel
 * and a quality setting, shows its preview inside the given FrameLayout, switches cameras and
 * mutes the microphone, and it starts, stops, pauses and restarts the stream. The session has two
 * capture paths. With filters on, the session attaches only a microphone, and a
 * BeautyBroadcastCamera draws into a custom image surface bound to the mixer slot. With filters
 * off, it uses the SDK's preset front or back camera, with the mirror and zoom applied to the
 * mixer slot. Shared fields hold all state and are changed on the main looper. SDK callbacks are
 * reposted to mainHandler. Delayed work is kept as Runnable fields so that teardown can cancel it.
 * setup must run first, since no session exists until it does.
 */
package kr.co.velveza.broadcast.broadcast

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import com.amazonaws.ivs.broadcast.AudioDevice
import com.amazonaws.ivs.broadcast.BroadcastConfiguration
import com.amazonaws.ivs.broadcast.BroadcastException
import com.amazonaws.ivs.broadcast.BroadcastSession
import com.amazonaws.ivs.broadcast.Device
import com.amazonaws.ivs.broadcast.ImageDevice
import com.amazonaws.ivs.broadcast.ImagePreviewSurfaceView
import com.amazonaws.ivs.broadcast.ImagePreviewView
import com.amazonaws.ivs.broadcast.Presets
import com.amazonaws.ivs.broadcast.SurfaceSource
import kr.co.velveza.broadcast.BroadcastController
import kr.co.velveza.broadcast.api.BroadcastQuality
import kr.co.velveza.broadcast.api.ChannelInfo
import kr.co.velveza.broadcast.fenriro.FenriroBroadcastCamera
import kr.co.velveza.broadcast.fenriro.FenriroRuntime
import kr.co.velveza.broadcast.beauty.BeautyLook
import kr.co.velveza.broadcast.ui.applyPreviewRoundClip
import kotlin.math.max
import kotlin.math.min

/**
 * Implements BroadcastController on top of one BroadcastSession at a time. The context is kept
 * only as its applicationContext and, when it is a LifecycleOwner, is used to drive the Fenriro
 * camera.
 */
internal class BroadcastManager(
  context: Context,
  private val previewHolder: FrameLayout,
  private val listener: Listener
) : BroadcastController {

  /**
   * Host callbacks. onReadyChanged is sent only when readiness actually changes (see
   * notifyReadyIfChanged). onBroadcastingChanged(false) can repeat, because release and pause
   * report it unconditionally.
   */
  interface Listener {
    fun onStateChanged(state: BroadcastSessionState)
    fun onReadyChanged(ready: Boolean)
    fun onBroadcastingChanged(live: Boolean)
    fun onError(message: String)
  }

  private val appContext = context.applicationContext
  /**
   * Null when the host context is not a LifecycleOwner; openFilterCamera then goes straight to the
   * GPU camera.
   */
  private val lifecycleOwner = context as? LifecycleOwner
  /**
   * Every retry, drain and reconnect below is posted here, so it runs on the main looper as
   * assertMainThread requires.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Null after teardown and before a successful create. Each scheduled Runnable checks it first
   * and does nothing when it is null.
   */
  private var session: BroadcastSession? = null
  private var channelInfo: ChannelInfo? = null
  private var micMuted = false
  /**
   * The facing the current camera or session really uses. A requested but not yet applied facing
   * lives in pendingSwitchTarget instead.
   */
  private var useFrontCamera = true
  private var quality = BroadcastQuality()
  private var beautyLook = BeautyLook()
  /**
   * Counts failed preview attach tries for the current schedule; the retry chain stops at 12.
   * Reset whenever a new session or refresh begins.
   */
  private var previewAttachAttempts = 0
  private var previewAttachRunnable: Runnable? = null
  /**
   * Once true, the retry Runnables and tryAttachPreviewSurface stop trying. It is cleared whenever
   * the preview must be rebuilt.
   */
  private var previewAttached = false
  private var micStatsAttachAttempts = 0
  private var micStatsAttachRunnable: Runnable? = null
  /**
   * Holds the latest requested facing while a switch or stop is in progress, so repeated taps
   * collapse into one target.
   */
  private var pendingSwitchTarget: Boolean? = null
  private var pendingSwitchComplete: (() -> Unit)? = null
  /**
   * Guards against starting a second switch before finish() of the current one has run.
   */
  private var cameraSwitchInProgress = false
  private var switchDrainRunnable: Runnable? = null
  /**
   * Token for preset camera exchanges. An exchange captures the value, and any later increment
   * (stop, pause, teardown, new switch) marks its callback and timeout as superseded.
   */
  private var cameraExchangeGeneration = 0
  /**
   * Follows the session's CONNECTED state, and is cleared directly on stop, pause and release.
   */
  private var broadcasting = false
  /**
   * Set when onActivityPause stopped a live or starting stream. onActivityResume consumes it to
   * decide whether to schedule a restart.
   */
  private var pausedWhileBroadcasting = false
  /**
   * True from startBroadcast until stop or release. It lets onActivityPause treat a stream that
   * has not connected yet as live.
   */
  private var userStartedBroadcast = false
  /** 사용자가 방송 종료를 요청한 경우 — IVS 콜백으로 재시작하지 않음 */
  private var userInitiatedStop = false
  /** 방송 종료 직후 프리뷰 복구 전까지 카메라 전환·중복 종료를 막음 */
  private var stoppingForPreview = false
  /** 마지막으로 알린 준비 상태 */
  private var lastReady = false
  /**
   * Non-zero while a restart sequence is past its first try; sessionListener.onError uses it to
   * swallow network errors during that time.
   */
  private var reconnectAttempt = 0
  private var reconnectRunnable: Runnable? = null

  /**
   * Chosen in setup from quality.filtersEnabled(). It selects the filtered or the preset session
   * path, the switch path and the preview path.
   */
  private var filtersCapabilityEnabled = false
  private var filteredBroadcastCamera: BeautyBroadcastCamera? = null
  /**
   * Image input source of the filtered session. The filter camera draws into it, and its preview
   * views are attached.
   */
  private var customSurfaceSource: SurfaceSource? = null
  private var filteredCameraWidth = 0
  private var filteredCameraHeight = 0
  /**
   * Receives microphone levels in the range 0..1. It is called with 0 on mute and on teardown.
   */
  private var micLevelListener: ((Float) -> Unit)? = null
  /** 세션 중지 후 첫 카메라 전환은 exchangeDevices 대신 세션 재생성으로 처리 */
  private var preferRecreateForCameraSwitch = false

  /**
   * The stats callback reads micLevelListener on every sample, so a replacement takes effect at
   * once. The attach is rescheduled in case no microphone callback exists yet. With no session,
   * the posted try returns immediately.
   */
  override fun setMicLevelListener(listener: (Float) -> Unit) {
    micLevelListener = listener
    scheduleMicStatsAttach()
  }

  /**
   * Resets the beauty look to its default and fixes the filter choice for this session.
   * releaseSessionInternal then clears all broadcast intent flags and reports not broadcasting
   * before the new session is built.
   */
  override fun setup(channel: ChannelInfo, quality: BroadcastQuality) {
    assertMainThread()
    channelInfo = channel
    this.quality = quality
    this.filtersCapabilityEnabled = quality.filtersEnabled()
    this.beautyLook = BeautyLook()

    releaseSessionInternal()
    createSessionInternal()
  }

  private fun releaseBeautyCameras() {
    filteredBroadcastCamera?.release()
    filteredBroadcastCamera = null
  }

  /** Fenriro 사용 불가·실패 시 GPU 필터 카메라로 폴백 */
  private fun openFilterCamera(
    source: SurfaceSource,
    width: Int,
    height: Int
  ): BeautyBroadcastCamera {
    // With no LifecycleOwner context, Fenriro is never tried.
    val owner = lifecycleOwner
    // FenriroRuntime.ensure gates the first choice; when it returns false, only the GPU camera is
    // opened.
    if (owner != null && FenriroRuntime.ensure(appContext)) {
      val fenriro = FenriroBroadcastCamera(appContext, owner)
      try {
        prepareFilterCamera(fenriro, source, width, height)
        Log.i(TAG, "filter engine=Fenriro")
        return fenriro
      } catch (e: Throwable) {
        Log.e(TAG, "Fenriro camera failed, GPU look", e)
        // Release the half-opened Fenriro camera before falling back. An exception from the GPU
        // path propagates to the caller's catch.
        fenriro.release()
      }
    } else {
      Log.w(TAG, "Fenriro unavailable, GPU look")
    }
    // Reached both when Fenriro is unavailable and after a Fenriro failure. The returned camera
    // becomes filteredBroadcastCamera.
    val gpu = FilteredBroadcastCamera(appContext)
    Log.w(TAG, "filter engine=GPU")
    prepareFilterCamera(gpu, source, width, height)
    return gpu
  }

  private fun prepareFilterCamera(
    camera: BeautyBroadcastCamera,
    source: SurfaceSource,
    width: Int,
    height: Int
  ) {
    // Settings are pushed before open. The quality flags are negated, so beautyOff = true passes
    // false for the beauty stage, and likewise for colour and sharpness.
    camera.setAppZoom(appZoomFactor())
    camera.setLiveLook(!quality.beautyOff, !quality.colorOff, !quality.sharpnessOff)
    camera.setBeautyLook(beautyLook)
    camera.open(source, width, height, useFrontCamera)
  }

  private fun createSessionInternal() {
    // A session still held here (one that is not ready) is released before it is replaced.
    if (session != null) teardownActiveSessionInternal()
    // Branch fixed by setup; onActivityResume and the restart loop rebuild through here with the
    // same branch.
    if (filtersCapabilityEnabled) {
      createFilteredSessionInternal()
    } else {
      createPresetCameraSessionInternal()
    }
  }

  private fun createPresetCameraSessionInternal() {
    // Without channelInfo (setup not yet called), this returns quietly and leaves session null.
    val channel = channelInfo ?: return
    val portrait = channel.isPortrait
    val config = buildConfiguration(quality, portrait)
    val attachedDevices = if (useFrontCamera) {
      Presets.Devices.FRONT_CAMERA(appContext)
    } else {
      Presets.Devices.BACK_CAMERA(appContext)
    }

    // Counters are reset so the new session gets a full 12 tries for both preview and mic stats
    // attach.
    previewAttached = false
    previewAttachAttempts = 0
    micStatsAttachAttempts = 0
    try {
      session = BroadcastSession(
        appContext,
        sessionListener,
        config,
        attachedDevices
      )
      // Re-applies the mirror and zoom slot through mixer.transition on the live mixer, using the
      // current facing.
      applyCameraSlotForCurrentFacing()
      schedulePreviewAttach()
      scheduleMicStatsAttach()
      applyMicMutedInternal()
      // The session is often not ready yet. Readiness then arrives later through
      // sessionListener.onStateChanged, which re-checks isReady.
      notifyReadyIfChanged(session?.isReady == true)
    } catch (e: Throwable) {
      Log.e(TAG, "createSession failed", e)
      listener.onError(e.message ?: "카메라 초기화 실패")
      notifyReadyIfChanged(false)
    }
  }

  private fun createFilteredSessionInternal() {
    val channel = channelInfo ?: return
    val portrait = channel.isPortrait
    val config = buildFilteredConfiguration(quality, portrait)

    previewAttached = false
    previewAttachAttempts = 0
    micStatsAttachAttempts = 0
    // The previous surface and filter camera are dropped before a new source exists, so a failure
    // below leaves neither set.
    customSurfaceSource = null
    releaseBeautyCameras()

    try {
      // Only the microphone is attached as a device; video comes from the image source created
      // next.
      val attachedDevices = Presets.Devices.MICROPHONE(appContext)
      session = BroadcastSession(
        appContext,
        sessionListener,
        config,
        attachedDevices
      )
      val source = session?.createImageInputSource()
      if (source == null) {
        listener.onError("카메라 초기화 실패")
        notifyReadyIfChanged(false)
        return
      }
      customSurfaceSource = source
      // Binds to the slot named "camera" that buildFilteredConfiguration declares. A failed bind
      // is only logged, and setup continues.
      val bound = session?.getMixer()?.bind(source, "camera") == true
      if (!bound) {
        Log.w(TAG, "custom surface bind failed")
      }

      // The filter camera renders at the encode size, so the frames match the canvas without
      // scaling in the mixer.
      val (width, height) = quality.videoSize(portrait)
      filteredCameraWidth = width
      filteredCameraHeight = height
      filteredBroadcastCamera = openFilterCamera(source, width, height)
      applyCameraSlotForCurrentFacing()
      scheduleFilteredPreviewAttach(source)
      scheduleMicStatsAttach()
      applyMicMutedInternal()
      notifyReadyIfChanged(session?.isReady == true)
    } catch (e: Throwable) {
      Log.e(TAG, "createFilteredSession failed", e)
      listener.onError(e.message ?: "카메라 초기화 실패")
      notifyReadyIfChanged(false)
    }
  }

  /** screenMode가 fill이면 FILL, 아니면 FIT — 송출 캔버스와 카메라 슬롯에 적용 */
  private fun previewAspectMode(): BroadcastConfiguration.AspectMode =
    if (quality.screenMode == "fill") {
      // Any value other than exactly "fill", including a different case, gives FIT.
      BroadcastConfiguration.AspectMode.FILL
    } else {
      BroadcastConfiguration.AspectMode.FIT
    }

  /**
   * Same test as previewAspectMode; it decides whether the preview view is scaled down.
   */
  private fun isFillScreenMode(): Boolean = quality.screenMode == "fill"

  /**
   * 프리뷰 뷰는 항상 FILL로 받고, FIT 표시는 applyPreviewScreenModeScale 배율로 처리.
   */
  private fun previewDisplayAspectMode(): BroadcastConfiguration.AspectMode =
    BroadcastConfiguration.AspectMode.FILL

  /**
   * FILL이면 배율 1, FIT이면 송출 해상도와 프리뷰 영역의 비율 차이만큼 축소.
   */
  private fun applyPreviewScreenModeScaleNow(view: View) {
    val screenW = previewHolder.width.toFloat()
    val screenH = previewHolder.height.toFloat()
    // Until the holder is laid out, nothing changes. applyPreviewScreenModeScale posts one more
    // try for that case.
    if (screenW <= 0f || screenH <= 0f) return
    // The pivot is set at the holder's centre, so scaling shrinks the view toward the middle.
    // Translations are cleared so that no earlier offset stays.
    view.pivotX = screenW / 2f
    view.pivotY = screenH / 2f
    view.translationX = 0f
    view.translationY = 0f
    if (isFillScreenMode()) {
      view.scaleX = 1f
      view.scaleY = 1f
      return
    }
    // FIT: 고정 비율 골격(송출 해상도)을 기기 화면에 맞춤(가로·세로 비율 유지).
    val portrait = channelInfo?.isPortrait == true
    val (frameW, frameH) = quality.videoSize(portrait)
    if (frameW <= 0 || frameH <= 0) return
    val frameAspect = frameW.toFloat() / frameH.toFloat()
    val screenAspect = screenW / screenH
    // The smaller aspect is divided by the larger, so the result is at most 1. Example: frame
    // 1080x1920 has aspect 0.5625 and screen 1080x2340 has aspect 0.4615, giving a scale of 0.4615
    // / 0.5625 ≈ 0.82. The lower bound keeps the scale above zero.
    val scale = (min(frameAspect, screenAspect) / max(frameAspect, screenAspect))
      .coerceIn(0.01f, 1f)
    view.scaleX = scale
    view.scaleY = scale
  }

  private fun applyPreviewScreenModeScale(previewView: View) {
    // A second pass after post is not retried. If the holder is still zero-sized then, the view
    // keeps its current scale.
    if (previewHolder.width > 0 && previewHolder.height > 0) {
      applyPreviewScreenModeScaleNow(previewView)
      return
    }
    previewHolder.post {
      applyPreviewScreenModeScaleNow(previewView)
    }
  }

  private fun appZoomFactor(): Float {
    val raw = quality.appZoom
    // Written as a negated comparison so that NaN, zero and negative values all give 1. Otherwise
    // the value is clamped: 2.0 gives 1.5 and 0.3 gives 0.5.
    if (!(raw > 0f)) return 1f
    return raw.coerceIn(0.5f, 1.5f)
  }

  /**
   * 송출 해상도 고정 + slot 크기를 앱 줌 배율로 조정해 캔버스 중앙에 배치(전면은 좌우 반전).
   */
  private fun applySlotAppZoom(
    slot: BroadcastConfiguration.Mixer.Slot,
    canvasWidth: Int,
    canvasHeight: Int,
    front: Boolean
  ) {
    val zoom = appZoomFactor()
    // At zoom 1 with no mirroring, the SDK's match-canvas options are used instead of an explicit
    // box.
    if (zoom == 1f && !front) {
      slot.setMatchCanvasSize(true)
      slot.setMatchCanvasAspectMode(true)
      return
    }
    // The box is centred on the canvas. Example: canvas 1080x1920 at zoom 1.2 gives 1296x2304 with
    // offsets ox = -108 and oy = -192, so the slot overhangs every edge equally and is cropped.
    val zw = canvasWidth.toFloat() * zoom
    val zh = canvasHeight.toFloat() * zoom
    val ox = (canvasWidth - zw) / 2f
    val oy = (canvasHeight - zh) / 2f
    // A negative width mirrors the slot horizontally. The x position moves to the opposite edge of
    // the same box: canvasWidth - ox, which is 1188 in the example above.
    if (front) {
      slot.setSize(BroadcastConfiguration.Vec2(-zw, zh))
      slot.setPosition(BroadcastConfiguration.Vec2(canvasWidth.toFloat() - ox, oy))
    } else {
      slot.setSize(BroadcastConfiguration.Vec2(zw, zh))
      slot.setPosition(BroadcastConfiguration.Vec2(ox, oy))
    }
  }

  /** 전면 좌우 반전 + 앱 줌 크롭 박스(송출 해상도 기준) */
  private fun mirroredFrontSlotSize(
    canvasWidth: Int,
    canvasHeight: Int
  ): Pair<BroadcastConfiguration.Vec2, BroadcastConfiguration.Vec2> {
    // Same box as the front branch of applySlotAppZoom, returned as size to position. At zoom 1 on
    // a 1080x1920 canvas, the size is (-1080, 1920) and the position is (1080, 0).
    val zoom = appZoomFactor()
    val zw = canvasWidth.toFloat() * zoom
    val zh = canvasHeight.toFloat() * zoom
    val ox = (canvasWidth - zw) / 2f
    val oy = (canvasHeight - zh) / 2f
    return BroadcastConfiguration.Vec2(-zw, zh) to
      BroadcastConfiguration.Vec2(
        canvasWidth.toFloat() - ox,
        oy
      )
  }

  private fun applyStableEncodeTuning(
    cfg: BroadcastConfiguration,
    quality: BroadcastQuality
  ) {
    // Kbps is clamped and converted to bps. Example: 6000 gives a maximum of 6,000,000, an initial
    // rate of 5,100,000 and a minimum of 3,300,000. The frame rate is held to 24..30.
    val bps = quality.bitrateKbps.coerceIn(3000, 8500) * 1000
    cfg.video.setMaxBitrate(bps)
    cfg.video.setInitialBitrate((bps * 0.85).toInt())
    cfg.video.setMinBitrate((bps * 0.55).toInt().coerceAtLeast(1_500_000))
    cfg.video.setTargetFramerate(quality.framerateFps.coerceIn(24, 30))
    // Wrapped in runCatching so that an SDK rejection of these two settings does not abort
    // building the configuration.
    runCatching { cfg.video.setKeyframeInterval(2f) }
    runCatching { cfg.video.setUseBFrames(false) }
  }

  private fun buildFilteredConfiguration(
    quality: BroadcastQuality,
    portrait: Boolean
  ): BroadcastConfiguration {
    val (width, height) = quality.videoSize(portrait)
    // Audio bitrate is clamped to 96..160 kbps before converting; for example, 192 becomes 160,000
    // bps.
    val audioBps = quality.audioBitrateKbps.coerceIn(96, 160) * 1000
    val aspect = previewAspectMode()
    return BroadcastConfiguration.with { cfg ->
      cfg.video.setSize(width, height)
      applyStableEncodeTuning(cfg, quality)
      cfg.audio.setBitrate(audioBps)
      // SDK auto reconnect is off; reconnecting is done by scheduleBroadcastRestart.
      cfg.autoReconnect.setEnabled(false)
      cfg.mixer.setCanvasAspectMode(aspect)
      cfg.mixer.slots = arrayOf(
        BroadcastConfiguration.Mixer.Slot.with { slot ->
          slot.setPreferredVideoInput(Device.Descriptor.DeviceType.USER_IMAGE)
          slot.setPreferredAudioInput(Device.Descriptor.DeviceType.MICROPHONE)
          slot.setAspect(aspect)
          slot.setName("camera")
          slot.setMatchCanvasSize(true)
          slot.setMatchCanvasAspectMode(true)
          slot
        }
      )
      cfg
    }
  }

  /**
   * Tries at once, then every 250 ms until attach succeeds or 12 tries fail, which takes about
   * 2.75 s. The Runnable reposts whatever previewAttachRunnable currently holds, so
   * cancelPreviewAttach setting it to null ends the chain.
   */
  private fun scheduleFilteredPreviewAttach(surfaceSource: SurfaceSource) {
    cancelPreviewAttach()
    previewAttachRunnable = Runnable {
      if (previewAttached || session == null) return@Runnable
      if (tryAttachFilteredPreview(surfaceSource)) return@Runnable
      previewAttachAttempts += 1
      if (previewAttachAttempts < 12) {
        previewAttachRunnable?.let { mainHandler.postDelayed(it, 250) }
      }
    }
    previewAttachRunnable?.let { mainHandler.post(it) }
  }

  private fun scheduleActivePreviewAttach() {
    // Uses the filtered attach only when a surface source exists; otherwise it falls back to the
    // device-based attach.
    if (filtersCapabilityEnabled) {
      val source = customSurfaceSource
      if (source != null) {
        previewAttached = false
        previewAttachAttempts = 0
        scheduleFilteredPreviewAttach(source)
        return
      }
    }
    schedulePreviewAttach()
  }

  private fun resumeFilteredCameraIfNeeded() {
    if (!filtersCapabilityEnabled) return
    // Only for the filtered path. It asks the filter camera to resume capture and leaves it to
    // decide whether anything is needed.
    filteredBroadcastCamera?.resumeCaptureIfNeeded()
  }

  /**
   * 프리뷰 뷰를 다시 부착. fullCameraReset이면 필터 카메라를 세션 중지 후 상태로 재구성하고,
   * 아니면 필터 카메라 캡처만 재개.
   */
  private fun refreshPreviewSurface(fullCameraReset: Boolean = false) {
    // Clearing the flag and the counter lets the retry chain attach a fresh view even if one is
    // showing.
    previewAttached = false
    previewAttachAttempts = 0
    if (fullCameraReset && filtersCapabilityEnabled) {
      // After a session stop with filters on, the filter camera is rebuilt rather than just
      // resumed.
      filteredBroadcastCamera?.refreshAfterSessionStop()
    } else {
      resumeFilteredCameraIfNeeded()
    }
    scheduleActivePreviewAttach()
    // Re-reports readiness because a stop or resume may have changed it without a state callback.
    notifyReadyIfChanged(session?.isReady == true)
  }

  /** 세션 중지 후 프리뷰 복구 — 필터 사용 시 필터 카메라 전체 재구성 */
  private fun refreshPreviewAfterSessionStop() {
    refreshPreviewSurface(fullCameraReset = filtersCapabilityEnabled)
  }

  /** 프리뷰 영역 크기 변경 후 — 뷰가 있으면 배율만 다시 적용, 없으면 재부착 */
  override fun onPreviewLayoutChanged() {
    assertMainThread()
    // The layout work is posted, so the holder's new size is known; session is checked again
    // because it may be torn down before the post runs.
    if (session == null) return
    previewHolder.post {
      if (session == null) return@post
      // Only the first child is checked; attachPreviewView always leaves exactly one preview
      // child.
      val view = previewHolder.getChildAt(0)
      if (view != null) {
        applyPreviewScreenModeScale(view)
      } else {
        refreshPreviewSurface()
      }
    }
  }

  private fun tryAttachFilteredPreview(surfaceSource: SurfaceSource): Boolean {
    // A texture view is preferred over a surface view. Both are marked composited, so no extra
    // mirror is applied to them.
    val aspect = previewDisplayAspectMode()
    surfaceSource.getPreviewTextureView(aspect)?.let { previewView ->
      attachPreviewView(
        previewView,
        frontCamera = useFrontCamera,
        composited = true
      )
      return true
    }
    surfaceSource.getPreviewSurfaceView(aspect)?.let { previewView ->
      attachPreviewView(
        previewView,
        frontCamera = useFrontCamera,
        composited = true
      )
      return true
    }
    return false
  }

  /**
   * Preset camera configuration. The front slot is always given the mirrored box, even at zoom 1,
   * while the back slot uses applySlotAppZoom.
   */
  private fun buildConfiguration(quality: BroadcastQuality, portrait: Boolean): BroadcastConfiguration {
    val (width, height) = quality.videoSize(portrait)
    val audioBps = quality.audioBitrateKbps.coerceIn(96, 160) * 1000
    val aspect = previewAspectMode()
    return BroadcastConfiguration.with { cfg ->
      cfg.video.setSize(width, height)
      applyStableEncodeTuning(cfg, quality)
      cfg.audio.setBitrate(audioBps)
      cfg.autoReconnect.setEnabled(false)
      cfg.mixer.setCanvasAspectMode(aspect)
      cfg.mixer.slots = arrayOf(
        BroadcastConfiguration.Mixer.Slot.with { slot ->
          slot.setPreferredVideoInput(Device.Descriptor.DeviceType.CAMERA)
          slot.setPreferredAudioInput(Device.Descriptor.DeviceType.MICROPHONE)
          slot.setAspect(aspect)
          slot.setName("camera")
          if (useFrontCamera) {
            val mirrored = mirroredFrontSlotSize(width, height)
            slot.setSize(mirrored.first)
            slot.setPosition(mirrored.second)
          } else {
            applySlotAppZoom(slot, width, height, front = false)
          }
          slot
        }
      )
      cfg
    }
  }

  private fun applyCameraSlotForCurrentFacing() {
    // The filtered path keeps its fixed full-canvas slot, so this only applies to preset cameras.
    if (filtersCapabilityEnabled) return
    val session = session ?: return
    val mixer = session.getMixer() ?: return
    val portrait = channelInfo?.isPortrait == true
    val (width, height) = quality.videoSize(portrait)
    val aspect = previewAspectMode()
    val oldSlot = mixer.getSlots()?.firstOrNull() ?: return
    // Keeps the existing slot's name and zIndex; a blank or missing name falls back to "camera".
    val slotName = oldSlot.getName()?.takeIf { it.isNotBlank() } ?: "camera"
    val slot = BroadcastConfiguration.Mixer.Slot.with { cfg ->
      cfg.setName(slotName)
      cfg.setPreferredVideoInput(Device.Descriptor.DeviceType.CAMERA)
      cfg.setPreferredAudioInput(Device.Descriptor.DeviceType.MICROPHONE)
      cfg.setAspect(aspect)
      cfg.setzIndex(oldSlot.getzIndex())
      if (useFrontCamera) {
        val mirrored = mirroredFrontSlotSize(width, height)
        cfg.setSize(mirrored.first)
        cfg.setPosition(mirrored.second)
      } else {
        applySlotAppZoom(cfg, width, height, front = false)
      }
      cfg
    }
    try {
      // A duration of 0 applies the new box immediately. A failure is logged and the old slot
      // stays.
      mixer.transition(slotName, slot, 0.0, null)
    } catch (e: Exception) {
      Log.w(TAG, "applyCameraSlotForCurrentFacing", e)
    }
  }

  /**
   * Same 12-try, 250 ms retry scheme as scheduleFilteredPreviewAttach, but it looks for the
   * preview on camera devices or on the session.
   */
  private fun schedulePreviewAttach() {
    cancelPreviewAttach()
    previewAttachRunnable = Runnable {
      if (previewAttached || session == null) return@Runnable
      if (tryAttachPreviewSurface()) return@Runnable
      previewAttachAttempts += 1
      if (previewAttachAttempts < 12) {
        previewAttachRunnable?.let { mainHandler.postDelayed(it, 250) }
      }
    }
    previewAttachRunnable?.let { mainHandler.post(it) }
  }

  private fun cancelPreviewAttach() {
    previewAttachRunnable?.let { mainHandler.removeCallbacks(it) }
    previewAttachRunnable = null
  }

  private fun scheduleMicStatsAttach() {
    // Same 12-try, 250 ms scheme as the preview attach. There is no attached flag, so each new
    // schedule sets the callback again.
    cancelMicStatsAttach()
    micStatsAttachRunnable = Runnable {
      if (session == null) return@Runnable
      if (attachMicStatsCallbackIfNeeded()) return@Runnable
      micStatsAttachAttempts += 1
      if (micStatsAttachAttempts < 12) {
        micStatsAttachRunnable?.let { mainHandler.postDelayed(it, 250) }
      }
    }
    micStatsAttachRunnable?.let { mainHandler.post(it) }
  }

  private fun cancelMicStatsAttach() {
    micStatsAttachRunnable?.let { mainHandler.removeCallbacks(it) }
    micStatsAttachRunnable = null
  }

  private fun attachMicStatsCallbackIfNeeded(): Boolean {
    val session = session ?: return false
    var attached = false
    // Returns true when at least one microphone AudioDevice received the callback. Levels use the
    // louder of peak and rms, and nothing is emitted while muted.
    for (device in session.listAttachedDevices()) {
      if (device.descriptor.type != Device.Descriptor.DeviceType.MICROPHONE) continue
      if (device is AudioDevice) {
        device.setStatsCallback { peak, rms ->
          if (!micMuted) {
            val level = audioLevelFromDb(maxOf(peak, rms))
            micLevelListener?.invoke(level)
          }
        }
        attached = true
      }
    }
    return attached
  }

  private fun audioLevelFromDb(db: Float): Float {
    // Maps dB linearly onto 0..1: -60 or below gives 0, -30 gives 0.5, and 0 or above gives 1.
    val clamped = db.coerceIn(-60f, 0f)
    return ((clamped + 60f) / 60f).coerceIn(0f, 1f)
  }

  private fun tryAttachPreviewSurface(): Boolean {
    val session = session ?: return false
    if (previewAttached) return true

    val aspect = previewDisplayAspectMode()
    // Prefers the first camera device's own preview, which shows raw frames, so it is marked not
    // composited and is mirrored here for the front camera.
    for (device in session.listAttachedDevices()) {
      if (device.descriptor.type != Device.Descriptor.DeviceType.CAMERA) continue
      if (device !is ImageDevice) continue
      device.getPreviewTextureView(aspect)?.let { previewView ->
        attachPreviewView(previewView, useFrontCamera, composited = false)
        return true
      }
      device.getPreviewSurfaceView(aspect)?.let { previewView ->
        attachPreviewView(previewView, useFrontCamera, composited = false)
        return true
      }
    }

    // Falls back to the session's mixed preview. Its front slot is already mirrored, so it is
    // marked composited.
    session.getPreviewTextureView(aspect)?.let { previewView ->
      attachPreviewView(previewView, useFrontCamera, composited = true)
      return true
    }
    session.getPreviewSurfaceView(aspect)?.let { previewView ->
      attachPreviewView(previewView, useFrontCamera, composited = true)
      return true
    }
    return false
  }

  /**
   * Overload for surface-backed previews. It matches the ImagePreviewView version except for the
   * view type that setMirrored needs.
   */
  private fun attachPreviewView(
    previewView: ImagePreviewSurfaceView,
    frontCamera: Boolean,
    composited: Boolean
  ) {
    // Any earlier preview child is removed, and the holder's own horizontal scale is reset, before
    // the new view is added.
    previewHolder.removeAllViews()
    previewHolder.scaleX = 1f
    previewView.let {
      configurePreviewView(it)
      previewHolder.addView(it)
      applyFrontCameraPreviewMirror(previewView, frontCamera, composited)
      applyPreviewScreenModeScale(it)
    }
    previewAttached = true
    previewView.requestLayout()
    previewHolder.requestLayout()
  }

  /**
   * Overload for texture-backed previews; the steps and the order are the same as for the surface
   * view.
   */
  private fun attachPreviewView(
    previewView: ImagePreviewView,
    frontCamera: Boolean,
    composited: Boolean
  ) {
    previewHolder.removeAllViews()
    previewHolder.scaleX = 1f
    previewView.let {
      configurePreviewView(it)
      previewHolder.addView(it)
      applyFrontCameraPreviewMirror(previewView, frontCamera, composited)
      applyPreviewScreenModeScale(it)
    }
    previewAttached = true
    previewView.requestLayout()
    previewHolder.requestLayout()
  }

  private fun configurePreviewView(previewView: View) {
    (previewView as? ImagePreviewView)?.setOpaque(filteredBroadcastCamera is FenriroBroadcastCamera)
    (previewView as? ImagePreviewSurfaceView)?.apply {
      // Keeps the surface below the window's own content but above other media surfaces.
      setZOrderOnTop(false)
      setZOrderMediaOverlay(true)
    }
    previewView.layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT,
      Gravity.CENTER
    )
    previewView.overScrollMode = View.OVER_SCROLL_NEVER
    previewView.isHorizontalScrollBarEnabled = false
    previewView.applyPreviewRoundClip()
  }

  private fun applyFrontCameraPreviewMirror(
    previewView: ImagePreviewSurfaceView,
    frontCamera: Boolean,
    composited: Boolean
  ) {
    applyFrontCameraPreviewMirrorInternal(previewView, frontCamera, composited) {
      previewView.setMirrored(it)
    }
  }

  private fun applyFrontCameraPreviewMirror(
    previewView: ImagePreviewView,
    frontCamera: Boolean,
    composited: Boolean
  ) {
    applyFrontCameraPreviewMirrorInternal(previewView, frontCamera, composited) {
      previewView.setMirrored(it)
    }
  }

  private fun applyFrontCameraPreviewMirrorInternal(
    previewView: View,
    frontCamera: Boolean,
    composited: Boolean,
    setMirrored: (Boolean) -> Unit
  ) {
    // Composited previews already show the mirrored slot, so mirroring the view again would flip
    // it back.
    if (composited) {
      setMirrored(false)
      return
    }
    if (!frontCamera) {
      setMirrored(false)
      return
    }

    // The front-camera raw preview is mirrored now and again on the view's next message pass. The
    // screen-mode scale and layout are re-applied at that point.
    setMirrored(true)
    previewView.post {
      setMirrored(true)
      applyPreviewScreenModeScale(previewView)
      previewView.requestLayout()
    }
  }

  override fun switchCamera(onComplete: (() -> Unit)?) {
    assertMainThread()
    // Flips relative to any pending target, not the live facing. Starting from front, two quick
    // taps while busy give pending back and then front, so the net effect is no change. A later
    // non-null onComplete replaces an earlier one, and the earlier one is never called.
    val target = !(pendingSwitchTarget ?: useFrontCamera)
    pendingSwitchTarget = target
    if (onComplete != null) {
      pendingSwitchComplete = onComplete
    }
    drainPendingCameraSwitch()
  }

  private fun cancelActiveCameraExchange() {
    // Any exchange that captured the old value now ignores its result and only completes.
    cameraExchangeGeneration += 1
  }

  private fun recreatePresetCameraSession(
    targetFront: Boolean,
    onComplete: (() -> Unit)?
  ) {
    // Teardown also clears any queued switch and its callback, reports not ready and zeroes the
    // mic level before the new session is built.
    useFrontCamera = targetFront
    teardownActiveSessionInternal()
    createPresetCameraSessionInternal()
    onComplete?.invoke()
  }

  private fun drainPendingCameraSwitch() {
    // Each drain first cancels an earlier delayed drain, so at most one is queued.
    switchDrainRunnable?.let { mainHandler.removeCallbacks(it) }
    switchDrainRunnable = null

    val target = pendingSwitchTarget ?: return
    // While a switch or a stop is running, it polls every 50 ms until both have ended.
    if (cameraSwitchInProgress || stoppingForPreview) {
      switchDrainRunnable = Runnable { drainPendingCameraSwitch() }.also {
        mainHandler.postDelayed(it, 50)
      }
      return
    }

    pendingSwitchTarget = null
    val onComplete = pendingSwitchComplete
    pendingSwitchComplete = null
    cameraSwitchInProgress = true

    // Ends this switch, runs its callback, and then starts any switch requested in the meantime.
    val finish: () -> Unit = {
      cameraSwitchInProgress = false
      onComplete?.invoke()
      if (pendingSwitchTarget != null) {
        drainPendingCameraSwitch()
      }
    }

    if (filtersCapabilityEnabled) {
      val camera = filteredBroadcastCamera
      if (camera == null) {
        listener.onError("카메라 준비 중입니다.")
        finish()
        return
      }
      // The filter camera reports success asynchronously. The result is reposted to main, and the
      // preview is re-attached because the source's view may have changed.
      camera.switchCamera(target) { success ->
        mainHandler.post {
          if (success) {
            useFrontCamera = target
            previewAttached = false
            val source = customSurfaceSource
            if (source != null) {
              scheduleFilteredPreviewAttach(source)
            }
          } else {
            listener.onError("카메라 전환 실패")
          }
          finish()
        }
      }
      return
    }

    // The preset path. finish is passed as onComplete, so every branch inside must call it exactly
    // once.
    switchPresetCameraInternal(target, finish)
  }

  /**
   * 프리셋 카메라 전환 — exchangeDevices로 교체하고, 실패·시간 초과 또는
   * 세션 중지 직후에는 세션 재생성으로 대체한다.
   */
  private fun switchPresetCameraInternal(
    targetFront: Boolean,
    onComplete: (() -> Unit)? = null
  ) {
    // Bumping first supersedes any earlier exchange before this switch captures its own
    // generation.
    cancelActiveCameraExchange()
    val generation = cameraExchangeGeneration

    // Set by stopBroadcast and onActivityPause, and consumed by exactly one switch.
    if (preferRecreateForCameraSwitch) {
      preferRecreateForCameraSwitch = false
      recreatePresetCameraSession(targetFront, onComplete)
      return
    }

    // Without a ready session, there is nothing to exchange, so the session is rebuilt with the
    // new facing.
    val session = session
    if (session == null || !session.isReady) {
      recreatePresetCameraSession(targetFront, onComplete)
      return
    }

    val oldDevice = session.listAttachedDevices()
      .firstOrNull { it.descriptor.type == Device.Descriptor.DeviceType.CAMERA }
    if (oldDevice == null) {
      recreatePresetCameraSession(targetFront, onComplete)
      return
    }

    val presetDevices = if (targetFront) {
      Presets.Devices.FRONT_CAMERA(appContext)
    } else {
      Presets.Devices.BACK_CAMERA(appContext)
    }
    // Takes the camera descriptor from the preset list for the target facing.
    val newDevice = presetDevices.firstOrNull { it.type == Device.Descriptor.DeviceType.CAMERA }
    if (newDevice == null) {
      listener.onError("카메라 전환 실패")
      onComplete?.invoke()
      return
    }
    // If the target has the same position as the current camera, nothing is exchanged and only the
    // facing flag is updated.
    if (oldDevice.descriptor.position == newDevice.position) {
      useFrontCamera = targetFront
      onComplete?.invoke()
      return
    }

    // The old preview is removed before the exchange, so the holder shows nothing until the new
    // view is attached.
    previewAttached = false
    previewHolder.removeAllViews()
    // A one-element array gives the timeout, the exchange callback and completeOnce a shared
    // mutable flag, so onComplete runs only once.
    val completed = booleanArrayOf(false)

    fun completeOnce() {
      if (completed[0]) return
      completed[0] = true
      onComplete?.invoke()
    }

    // If exchangeDevices has not called back within 600 ms and no newer exchange has started, fall
    // back to recreating the session; a superseded exchange only ends the switch.
    val timeoutRunnable = Runnable {
      if (!completed[0] && generation == cameraExchangeGeneration) {
        Log.w(TAG, "exchangeDevices timeout, recreating session")
        recreatePresetCameraSession(targetFront) { completeOnce() }
      } else {
        completeOnce()
      }
    }
    mainHandler.postDelayed(timeoutRunnable, 600)

    try {
      // The SDK callback is reposted to main. It cancels the timeout first, so only one of the two
      // paths does the work.
      session.exchangeDevices(oldDevice, newDevice) { device ->
        mainHandler.post {
          mainHandler.removeCallbacks(timeoutRunnable)
          // Ignore the callback if the timeout already completed this switch. One that a stop, pause
          // or teardown superseded applies nothing but still ends the switch.
          if (completed[0] || generation != cameraExchangeGeneration) return@post completeOnce()
          try {
            useFrontCamera = targetFront
            // The facing is updated before the slot and preview are rebuilt, because both read
            // useFrontCamera.
            applyCameraSlotForCurrentFacing()
            if (device is ImageDevice) {
              attachExchangedCameraPreview(device)
            } else {
              schedulePreviewAttach()
            }
          } catch (e: Exception) {
            Log.w(TAG, "exchangeDevices preview attach", e)
            schedulePreviewAttach()
          } finally {
            completeOnce()
          }
        }
      }
    } catch (e: Exception) {
      // If exchangeDevices throws synchronously, the timeout is cancelled and the session is
      // rebuilt with the target facing.
      mainHandler.removeCallbacks(timeoutRunnable)
      Log.e(TAG, "exchangeDevices failed, recreating session", e)
      recreatePresetCameraSession(targetFront) { completeOnce() }
    }
  }

  private fun attachExchangedCameraPreview(device: ImageDevice) {
    // Attaches the new device's raw preview, not composited. If the device offers no view, it
    // falls back to the retrying attach.
    val aspect = previewDisplayAspectMode()
    device.getPreviewTextureView(aspect)?.let { previewView ->
      attachPreviewView(previewView, useFrontCamera, composited = false)
      return
    }
    device.getPreviewSurfaceView(aspect)?.let { previewView ->
      attachPreviewView(previewView, useFrontCamera, composited = false)
      return
    }
    schedulePreviewAttach()
  }

  /** 방송 중에도 실시간 적용 */
  override fun setBeautyLook(look: BeautyLook) {
    // Stored for filter cameras opened later and pushed to the current one. Under preset cameras
    // it is only stored, and setup resets it to default.
    assertMainThread()
    beautyLook = look
    filteredBroadcastCamera?.setBeautyLook(look)
  }

  override var isMicMuted: Boolean
    get() = micMuted
    set(muted) {
    assertMainThread()
    // The mute is done as gain 0 on microphone devices. applyMicMutedInternal also runs after
    // every session creation, so the mute survives rebuilds.
    micMuted = muted
    applyMicMutedInternal()
    if (muted) {
      micLevelListener?.invoke(0f)
    }
  }

  /**
   * Sets gain on every attached microphone AudioDevice: 0 when muted, 1 otherwise.
   */
  private fun applyMicMutedInternal() {
    val session = session ?: return
    for (device in session.listAttachedDevices()) {
      if (device.descriptor.type != Device.Descriptor.DeviceType.MICROPHONE) continue
      if (device is AudioDevice) {
        device.setGain(if (micMuted) 0f else 1f)
      }
    }
  }

  /**
   * Returns the last value sent to onReadyChanged, not a live session.isReady.
   */
  override val isReady: Boolean get() = lastReady

  override val isBroadcasting: Boolean get() = broadcasting

  /**
   * Clears the pause and stop flags and cancels any restart, so a user start is treated as a fresh
   * intent.
   */
  override fun startBroadcast(): Boolean {
    assertMainThread()
    cancelReconnect()
    pausedWhileBroadcasting = false
    userInitiatedStop = false
    userStartedBroadcast = true
    return startBroadcastInternal(suppressNotReadyError = false)
  }

  /**
   * True means the session accepted start, or a stream is already live. broadcasting itself
   * becomes true only when sessionListener sees CONNECTED.
   */
  private fun startBroadcastInternal(suppressNotReadyError: Boolean): Boolean {
    assertMainThread()
    val session = session ?: return false
    val channel = channelInfo ?: return false
    if (broadcasting) {
      return true
    }
    if (!session.isReady) {
      if (!suppressNotReadyError) {
        listener.onError("카메라 준비 중입니다. 잠시 후 다시 시도해 주세요.")
      }
      return false
    }
    val streamKey = channel.streamKey
    if (streamKey.isBlank()) {
      listener.onError("스트림 키가 없습니다.")
      return false
    }
    val rtmps = channel.rtmpsUrl
    if (rtmps.isBlank()) {
      listener.onError("송출 주소가 없습니다.")
      return false
    }
    Log.i(TAG, "startBroadcast ingest=$rtmps")
    return try {
      session.start(rtmps, streamKey)
      // The preview is refreshed 100 ms after start.
      mainHandler.postDelayed({ refreshPreviewSurface() }, 100)
      true
    } catch (e: BroadcastException) {
      Log.e(TAG, "startBroadcast BroadcastException", e)
      // For a recoverable network message, nothing is reported here and only false is returned.
      // The restart loop retries on false.
      if (!isRecoverableNetworkError(e.message.orEmpty())) {
        listener.onError(formatIvsError(e.message))
      }
      false
    } catch (e: Throwable) {
      Log.e(TAG, "startBroadcast failed", e)
      // During restart attempts (suppressNotReadyError = true), generic failures stay silent, and
      // the loop reports its own message at the end.
      if (!suppressNotReadyError) {
        listener.onError("방송 시작 실패")
      }
      false
    }
  }

  override fun stopBroadcast() {
    assertMainThread()
    // A second call is ignored within the 150 ms window before the preview is restored.
    if (stoppingForPreview) return
    stoppingForPreview = true
    cancelReconnect()
    cancelActiveCameraExchange()
    cameraSwitchInProgress = false
    // After a session stop, the next camera switch rebuilds the session instead of exchanging
    // devices.
    preferRecreateForCameraSwitch = true
    pausedWhileBroadcasting = false
    userStartedBroadcast = false
    userInitiatedStop = true
    // broadcasting is cleared without notifying the listener. While userInitiatedStop is set,
    // state callbacks are forwarded but do not change it.
    broadcasting = false
    try {
      session?.stop()
    } catch (e: Exception) {
      Log.w(TAG, "stopBroadcast", e)
    }
    // 150ms 뒤 메인에서 프리뷰를 복구하고 종료 플래그 해제
    mainHandler.postDelayed({
      refreshPreviewAfterSessionStop()
      stoppingForPreview = false
      userInitiatedStop = false
      // 종료 도중 요청된 카메라 전환 처리
      if (pendingSwitchTarget != null) {
        drainPendingCameraSwitch()
      }
    }, 150)
  }

  /** 액티비티 onPause — 방송 중이면 세션을 멈추고 복귀 시 재시작하도록 표시 */
  override fun onActivityPause() {
    assertMainThread()
    cancelReconnect()
    // Nothing is done while a user stop is being completed.
    if (userInitiatedStop) {
      return
    }
    if (stoppingForPreview) return
    // Pauses both a connected stream and one the user started that has not connected yet.
    if (!broadcasting && !userStartedBroadcast) return

    pausedWhileBroadcasting = true
    preferRecreateForCameraSwitch = true
    cancelActiveCameraExchange()
    try {
      session?.stop()
    } catch (e: Exception) {
      Log.w(TAG, "onActivityPause stop", e)
    }
    broadcasting = false
    // Unlike stopBroadcast, a pause reports not broadcasting at once.
    listener.onBroadcastingChanged(false)

    mainHandler.postDelayed({
      // If a user stop began during the 150 ms, restoring the preview is left to stopBroadcast's
      // own delayed step.
      if (userInitiatedStop || stoppingForPreview) return@postDelayed
      refreshPreviewAfterSessionStop()
    }, 150)
  }

  override fun onActivityResume() {
    assertMainThread()

    // 사용자가 방송을 종료한 상태면 프리뷰만 복구
    if (userInitiatedStop) {
      refreshPreviewSurface()
      return
    }

    val fromInterruption = pausedWhileBroadcasting
    pausedWhileBroadcasting = false

    // Not interrupted: the existing ready session only gets its preview refreshed (a full filter
    // camera reset when filters are on). Otherwise the session is rebuilt.
    if (!fromInterruption) {
      if (session?.isReady == true) {
        refreshPreviewSurface(filtersCapabilityEnabled)
      } else {
        createSessionInternal()
      }
      return
    }

    // Interrupted: the preview or session is restored first, and a restart is then scheduled at
    // attempt 0, which runs after 500 ms.
    if (session?.isReady == true) {
      refreshPreviewAfterSessionStop()
    } else {
      createSessionInternal()
    }
    scheduleBroadcastRestart(attempt = 0, fromInterruption = true)
  }

  override fun shouldResumeBroadcastAfterInterruption(): Boolean = pausedWhileBroadcasting

  /**
   * Delays are 500 ms for attempt 0, 1500 ms for attempts 1–2 and 2500 ms from attempt 3. Attempts
   * run from 0 to 8, so a full failure takes about 18.5 s before the final error.
   */
  private fun scheduleBroadcastRestart(attempt: Int, fromInterruption: Boolean = true) {
    if (userInitiatedStop) return
    // A restart that does not come from an interruption continues only while still broadcasting.
    if (!fromInterruption && !broadcasting) return

    // Only one restart Runnable is pending at a time; each call replaces the previous one.
    cancelReconnect()
    reconnectAttempt = attempt
    val delayMs = when {
      attempt == 0 -> 500L
      attempt < 3 -> 1500L
      else -> 2500L
    }
    reconnectRunnable = Runnable {
      // When offline, it waits for the next attempt without touching the session.
      if (!isNetworkAvailable()) {
        if (attempt < 8) {
          scheduleBroadcastRestart(attempt + 1, fromInterruption)
        } else {
          reconnectAttempt = 0
          listener.onError("네트워크 연결을 확인한 뒤 방송 시작을 다시 눌러 주세요.")
        }
        return@Runnable
      }
      // If the session is not ready, it is rebuilt and checked again on the next attempt, instead
      // of starting on a session that is not ready.
      if (session?.isReady != true) {
        if (attempt < 8) {
          createSessionInternal()
          scheduleBroadcastRestart(attempt + 1, fromInterruption)
        } else {
          reconnectAttempt = 0
          listener.onError("카메라를 다시 준비하지 못했습니다. 앱을 다시 실행해 주세요.")
        }
        return@Runnable
      }
      if (startBroadcastInternal(suppressNotReadyError = true)) {
        reconnectAttempt = 0
      } else if (attempt < 8) {
        scheduleBroadcastRestart(attempt + 1, fromInterruption)
      } else {
        reconnectAttempt = 0
        listener.onError("방송 재연결에 실패했습니다. 방송 시작을 다시 눌러 주세요.")
      }
    }
    mainHandler.postDelayed(reconnectRunnable!!, delayMs)
  }

  private fun cancelReconnect() {
    reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
    reconnectRunnable = null
  }

  private fun isNetworkAvailable(): Boolean {
    // With no ConnectivityManager, the network is assumed to be available. No active network, or
    // no capabilities, counts as offline. Only the INTERNET capability is checked.
    val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      ?: return true
    val network = cm.activeNetwork ?: return false
    val caps = cm.getNetworkCapabilities(network) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
  }

  /**
   * Case-insensitive substring match on the SDK's message text. It decides both error suppression
   * and the network advice in formatIvsError.
   */
  private fun isRecoverableNetworkError(message: String): Boolean =
    message.contains("ERROR_NETWORK", ignoreCase = true) ||
      message.contains("Could not resolve", ignoreCase = true) ||
      message.contains("Network is unreachable", ignoreCase = true) ||
      message.contains("ENETUNREACH", ignoreCase = true) ||
      message.contains("EAI_NODATA", ignoreCase = true)

  override fun release() {
    assertMainThread()
    releaseSessionInternal()
  }

  /**
   * Clears every broadcast intent flag before teardown, so no delayed step or state callback
   * restarts the stream. It always reports not broadcasting.
   */
  private fun releaseSessionInternal() {
    cancelReconnect()
    pausedWhileBroadcasting = false
    userStartedBroadcast = false
    userInitiatedStop = false
    stoppingForPreview = false
    reconnectAttempt = 0
    teardownActiveSessionInternal()
    broadcasting = false
    listener.onBroadcastingChanged(false)
  }

  /** 활성 세션과 필터 카메라, 프리뷰를 정리 */
  private fun teardownActiveSessionInternal() {
    // Cancels everything scheduled: restarts, exchanges, switch drains and attach retries. Any
    // queued switch and its callback are dropped without being called.
    cancelReconnect()
    cancelActiveCameraExchange()
    switchDrainRunnable?.let { mainHandler.removeCallbacks(it) }
    switchDrainRunnable = null
    cameraSwitchInProgress = false
    pendingSwitchTarget = null
    pendingSwitchComplete = null
    cancelPreviewAttach()
    cancelMicStatsAttach()
    previewAttached = false
    previewAttachAttempts = 0
    micStatsAttachAttempts = 0
    filteredBroadcastCamera?.release()
    filteredBroadcastCamera = null
    customSurfaceSource = null
    // session is cleared before release, so callbacks and Runnables that run meanwhile see null
    // and stop.
    val current = session
    session = null

    current?.let {
      try {
        it.release()
      } catch (e: Exception) {
        Log.w(TAG, "teardown release", e)
      }
    }

    // Removing the views is posted, so it runs after the current main-thread work instead of
    // inside it.
    mainHandler.post {
      try {
        previewHolder.removeAllViews()
      } catch (e: Exception) {
        Log.w(TAG, "teardown removeAllViews", e)
      }
    }

    notifyReadyIfChanged(false)
    micLevelListener?.invoke(0f)
  }

  /**
   * Deduplicates readiness, so the host sees each change exactly once.
   */
  private fun notifyReadyIfChanged(ready: Boolean) {
    if (lastReady == ready) return
    lastReady = ready
    listener.onReadyChanged(ready)
  }

  /**
   * IVS callbacks are reposted to the main looper before they touch any state.
   */
  private val sessionListener = object : BroadcastSession.Listener() {
    override fun onStateChanged(state: BroadcastSession.State) {
      mainHandler.post {
        listener.onStateChanged(BroadcastSessionState.from(state))
        // State is always forwarded; broadcasting follows CONNECTED only when no user stop is in
        // progress.
        if (!userInitiatedStop) {
          val nowBroadcasting = state == BroadcastSession.State.CONNECTED
          if (broadcasting != nowBroadcasting) {
            broadcasting = nowBroadcasting
            listener.onBroadcastingChanged(nowBroadcasting)
          }
        }
        notifyReadyIfChanged(session?.isReady == true)
      }
    }

    override fun onError(exception: BroadcastException) {
      // The message is read on the callback thread; handling is done on main.
      val msg = exception.message.orEmpty()
      mainHandler.post {
        if (userInitiatedStop) {
          Log.i(TAG, "IVS error after user stop (suppressed): $msg")
          return@post
        }
        if (msg.contains("ERROR_WRONG_THREAD", ignoreCase = true)) {
          Log.e(TAG, "IVS wrong-thread (suppressed): $msg")
          return@post
        }
        // Network errors while paused from an interruption, or during a restart sequence, are
        // swallowed because the restart loop retries anyway.
        if (isRecoverableNetworkError(msg) && (pausedWhileBroadcasting || reconnectAttempt > 0)) {
          Log.w(TAG, "IVS network error during reconnect (suppressed): $msg")
          return@post
        }
        // A network error while live starts a new restart sequence at attempt 0. Other errors go
        // to the host formatted.
        if (isRecoverableNetworkError(msg) && broadcasting) {
          Log.w(TAG, "IVS network error while live, scheduling reconnect: $msg")
          scheduleBroadcastRestart(0)
          return@post
        }
        listener.onError(formatIvsError(msg))
      }
    }
  }

  private fun assertMainThread() {
    // check throws IllegalStateException with this message when called off the main looper.
    check(Looper.myLooper() == Looper.getMainLooper()) {
      "IVS BroadcastSession must be used on the main thread"
    }
  }

  /**
   * A blank or null message gives a generic text, and a network message gives advice to check the
   * connection. Longer text is cut: more than 80 characters becomes the first 77 plus "...", so it
   * is 80 in total.
   */
  private fun formatIvsError(message: String?): String {
    val text = message?.trim().orEmpty()
    if (text.isBlank()) return "방송 오류"
    if (isRecoverableNetworkError(text)) {
      return "네트워크 연결을 확인한 뒤 다시 시도해 주세요."
    }
    return if (text.length > 80) text.take(77) + "..." else text
  }

  companion object {
    private const val ATTACH_CAMERA_PREVIEW = true
    private const val TAG = "BroadcastManager"
  }
}
