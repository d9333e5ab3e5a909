/*
 * Runs a camera-to-broadcast pipeline: a CameraDevice feeds a Player, and the Player renders the
 * LiveBeauty effect into a SurfaceOutput that wraps the IVS SurfaceSource input surface. Calls are
 * routed onto the main looper through onMain, and the shared fields (player, camera, output and
 * the flags) are read and written there. open builds the chain, applies lens, size and zoom, and
 * starts the camera and player. It then schedules repeated effect-load attempts and a delayed
 * exposure lift. resume and refresh rebuild only the output and restart, while look changes either
 * reload the active effect from generated JSON or fall back to a full load.
 */
package kr.co.velveza.broadcast.fenriro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import androidx.camera.core.Camera
import androidx.lifecycle.LifecycleOwner
import com.amazonaws.ivs.broadcast.ImageDevice
import com.amazonaws.ivs.broadcast.SurfaceSource
import com.fenriro.sdk.effect_player.Effect
import com.fenriro.sdk.effect_player.EffectStatus
import com.fenriro.sdk.input.CameraDevice
import com.fenriro.sdk.input.CameraDeviceConfigurator
import com.fenriro.sdk.input.CameraInput
import com.fenriro.sdk.output.SurfaceOutput
import com.fenriro.sdk.player.Player
import java.io.File
import java.io.IOException
import java.util.LinkedHashSet
import kotlin.math.ln
import kotlin.math.max
import kr.co.velveza.broadcast.beauty.BeautyLook
import kr.co.velveza.broadcast.broadcast.BeautyBroadcastCamera

/**
 * IVS [ImageDevice] 입력 표면에 [SurfaceOutput] 로 [Player]를 붙여 [CameraInput] 프레임 위에 LiveBeauty를 적용.
 */
class FenriroBroadcastCamera(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
) : BeautyBroadcastCamera {

    /**
     * Every delayed task here (effect retries, exposure lift, debounced reload) is posted to this
     * main-looper handler, so they run in order with the onMain blocks.
     */
    private val main = Handler(Looper.getMainLooper())

    private var player: Player? = null
    private var camera: CameraDevice? = null
    private var output: SurfaceOutput? = null
    private var surfaceSource: SurfaceSource? = null
    private var useFront = true
    /**
     * Set once by release and never cleared; open, the resume, refresh and switch paths, and the
     * delayed tasks check it and return early.
     */
    private var released = false
    private var outW = 0
    private var outH = 0
    private var effectOn = true
    /**
     * Stays false until applyEffect sees an ACTIVE effect or turns the effect off; while false,
     * the render callback and timed retries keep calling applyEffect.
     */
    private var effectLoaded = false
    private var appZoom = 1f
    private var beautyLook = BeautyLook()
    /**
     * The pending debounced reload from pushLook, kept so the next look change can cancel it
     * before it runs.
     */
    private var reloadTask: Runnable? = null

    override fun setAppZoom(zoom: Float) {
        // Values above zero are clamped into 0.5..MAX_APP_ZOOM, so 2.0 becomes 1.5; zero or
        // negative resets to 1. Values below 1 are stored, but linearZoom later treats them as 1.
        appZoom = if (zoom > 0f) zoom.coerceIn(0.5f, MAX_APP_ZOOM) else 1f
        onMain { applyCaptureConfig() }
    }

    override fun setLiveLook(whiten: Boolean, color: Boolean, sharpen: Boolean) {
        // The effect runs when whiten or color is requested; sharpen does not affect this flag.
        effectOn = whiten || color
        onMain { applyEffect() }
    }

    override fun setBeautyLook(look: BeautyLook) {
        beautyLook = look
        onMain { pushLook() }
    }

    override fun open(surfaceSource: SurfaceSource, width: Int, height: Int, frontCamera: Boolean) {
        onMain {
            if (released) return@onMain
            // Tears down any earlier chain first, so a second open does not leave the old camera,
            // player or output running.
            closePipeline()
            this.surfaceSource = surfaceSource
            useFront = frontCamera
            // Sizes below 1 are raised to 1 so setSize and captureSize never see zero or negative
            // dimensions.
            outW = width.coerceAtLeast(1)
            outH = height.coerceAtLeast(1)
            surfaceSource.setSize(outW, outH)
            surfaceSource.setRotation(ImageDevice.Rotation.ROTATION_0)
            val ivsSurface = surfaceSource.inputSurface
            // When open was called off the main thread, onMain logs this instead of the caller
            // getting it.
            if (ivsSurface == null || !ivsSurface.isValid) throw IllegalStateException("IVS input surface missing")

            val pipeline = Player()
            val cam = CameraDevice(context.applicationContext, lifecycleOwner)
            val out = SurfaceOutput(IvsSurfaceHolder(ivsSurface, outW, outH))
            player = pipeline
            camera = cam
            output = out

            // The input and output are attached before the camera starts and the player plays, so
            // the first frames already have somewhere to go.
            pipeline.use(CameraInput(cam), out)
            applyCaptureConfig()
            cam.start()
            pipeline.play()
            scheduleEffectLoad()
            // The exposure lift waits 500 ms after start; liftExposure then checks for a camera
            // and ignores failures.
            main.postDelayed({ liftExposure() }, 500L)
            Log.i(TAG, "Fenriro live beauty ${outW}x$outH front=$useFront")
        }
    }

    override fun resumeCaptureIfNeeded() {
        onMain {
            // Unlike refresh, this requires an existing camera and does not reapply the capture
            // config.
            if (released || camera == null) return@onMain
            rebindOutput()
            runCatching {
                camera?.start()
                player?.play()
                scheduleEffectLoad()
                main.postDelayed({ liftExposure() }, 500L)
            }.onFailure { Log.w(TAG, "resume", it) }
        }
    }

    override fun refreshAfterSessionStop() {
        onMain {
            if (released) return@onMain
            // Unlike resume, camera may be null here, and the safe calls then skip starting the
            // camera and player.
            rebindOutput()
            runCatching {
                applyCaptureConfig()
                camera?.start()
                player?.play()
                scheduleEffectLoad()
                main.postDelayed({ liftExposure() }, 500L)
            }.onFailure { Log.w(TAG, "refresh", it) }
        }
    }

    override fun switchCamera(targetFront: Boolean, onResult: (Boolean) -> Unit) {
        onMain {
            if (released || camera == null) {
                onResult(false)
                return@onMain
            }
            // Asking for the lens already in use reports success without reconfiguring.
            if (useFront == targetFront) {
                onResult(true)
                return@onMain
            }
            runCatching {
                useFront = targetFront
                applyCaptureConfig()
                onResult(true)
            }.onFailure {
                Log.e(TAG, "switchCamera", it)
                // The lens was not changed, so the stored one goes back.
                useFront = !targetFront
                onResult(false)
            }
        }
    }

    override fun release() {
        // Set before the teardown is posted, so tasks already queued on the handler see it and
        // skip their work.
        released = true
        onMain { closePipeline() }
    }

    private fun rebindOutput() {
        // If the IVS surface is missing or invalid, this returns early and keeps the previous
        // output attached.
        val source = surfaceSource ?: return
        val w = outW.coerceAtLeast(1)
        val h = outH.coerceAtLeast(1)
        source.setSize(w, h)
        source.setRotation(ImageDevice.Rotation.ROTATION_0)
        val ivsSurface = source.inputSurface ?: return
        if (!ivsSurface.isValid) return
        // The old output is closed before its replacement is created; a close failure is ignored
        // so the rebind still goes ahead.
        runCatching { output?.close() }
        val out = SurfaceOutput(IvsSurfaceHolder(ivsSurface, w, h))
        output = out
        player?.use(out)
    }

    private fun liftExposure() {
        if (released) return
        val cam = camera ?: return
        runCatching {
            // CameraDevice does not expose its CameraX camera, so read it by reflection
            val field = cam.javaClass.getDeclaredField("mCamera")
            field.isAccessible = true
            val androidCam = field.get(cam) as? Camera ?: return
            val state = androidCam.cameraInfo.exposureState
            if (!state.isExposureCompensationSupported) return
            val range = state.exposureCompensationRange
            // TARGET_EV is clamped into the supported range. For a range of -2..2 the index is 2,
            // and for 0..0 it is 0, which skips the call.
            val index = TARGET_EV.coerceIn(range.lower, range.upper)
            if (index == 0) return
            androidCam.cameraControl.setExposureCompensationIndex(index)
            Log.i(TAG, "exposure +$index")
        }.onFailure { Log.w(TAG, "exposure", it) }
    }

    private fun applyCaptureConfig() {
        val cam = camera ?: return
        cam.configurator
            .setLens(if (useFront) CameraDeviceConfigurator.LensSelector.FRONT else CameraDeviceConfigurator.LensSelector.BACK)
            .setVideoCaptureSize(captureSize())
            .setLinearZoom(linearZoom(appZoom))
            .commit()
    }

    /**
     * Each call clears effectLoaded and then retries in two ways: on every render status report
     * and at fixed delays. Either path stops once applyEffect marks the effect loaded.
     */
    private fun scheduleEffectLoad() {
        effectLoaded = false
        val pipeline = player ?: return
        pipeline.setRenderStatusCallback { _, _ ->
            if (released || effectLoaded) return@setRenderStatusCallback
            main.post { applyEffect() }
        }
        // retry loading the effect a few times while the pipeline warms up
        longArrayOf(250L, 700L, 1_400L, 2_500L, 4_000L).forEach { d ->
            main.postDelayed({
                if (!released && !effectLoaded) applyEffect()
            }, d)
        }
    }

    /** 활성 효과는 reload(json)로 빠르게 반영, 비활성은 load */
    private fun pushLook() {
        if (player == null) return
        // A fast reload is only possible when an effect is already loaded and should stay on;
        // otherwise a full applyEffect handles the change.
        if (!effectLoaded || !effectOn || !beautyLook.enabled) {
            applyEffect()
            return
        }
        reloadTask?.let { main.removeCallbacks(it) }
        // The task runs 50 ms later. Rapid look changes keep cancelling the previous task, so only
        // the latest look is reloaded.
        val task = Runnable {
            reloadTask = null
            val p = player ?: return@Runnable
            if (released || !effectLoaded) return@Runnable
            val json = LiveBeautyConfig.json(beautyLook)
            runCatching {
                val effect = p.reload(json, true)?.effect()
                val status = effect?.status()
                // A null or ERROR reload result counts as a failed fast path. It clears
                // effectLoaded and does a full load with the current look.
                if (effect == null || status == EffectStatus.ERROR) {
                    Log.w(TAG, "LiveBeauty reload status=$status")
                    effectLoaded = false
                    applyEffect()
                }
            }.onFailure {
                Log.w(TAG, "LiveBeauty reload", it)
                effectLoaded = false
                applyEffect()
            }
        }
        reloadTask = task
        main.postDelayed(task, 50L)
    }

    private fun applyEffect() {
        val pipeline = player ?: return
        // The off path counts as loaded, so the retry loop from scheduleEffectLoad stops instead
        // of repeatedly loading.
        if (!effectOn || !beautyLook.enabled) {
            runCatching { pipeline.load("") }
                .onFailure { Log.w(TAG, "LiveBeauty off", it) }
            effectLoaded = true
            return
        }
        runCatching { pipeline.effectPlayer?.setMaxFaces(MAX_FACES) }
            .onFailure { Log.w(TAG, "setMaxFaces", it) }

        val effect = loadEffect(pipeline)
        val status = runCatching { effect?.status() }.onFailure { Log.w(TAG, "LiveBeauty status", it) }.getOrNull()
        // Any status other than ACTIVE, including null after a failure, leaves effectLoaded false
        // so later retries try again.
        if (status == EffectStatus.ACTIVE) {
            effectLoaded = true
            Log.i(TAG, "LiveBeauty on faces=$MAX_FACES ${effect?.url()}")
        } else {
            Log.w(TAG, "LiveBeauty not active status=$status url=${effect?.url()}")
        }
    }

    private fun loadEffect(pipeline: Player): Effect? {
        // The first choice is the directory written by unpackEffect, which holds a config.json
        // built from the current look.
        val src = runCatching { unpackEffect() }
            .onFailure { Log.w(TAG, "LiveBeauty unpack", it) }
            .getOrNull()
        var effect = if (src != null) {
            runCatching { pipeline.load(src) }
                .onFailure { Log.w(TAG, "LiveBeauty load file", it) }
                .getOrNull()
        } else null

        val fileStatus = runCatching { effect?.status() }
            .onFailure { Log.w(TAG, "LiveBeauty file status", it) }
            .getOrNull()
        if (fileStatus == EffectStatus.ACTIVE) return effect

        // The bundled asset path is tried only when the file-based effect is not ACTIVE. If that
        // load throws, the file-based result (possibly null) is returned.
        runCatching { pipeline.load(EFFECT) }
            .onSuccess { effect = it }
            .onFailure { Log.w(TAG, "LiveBeauty load asset", it) }
        return effect
    }

    @Throws(IOException::class)
    private fun unpackEffect(): String {
        val dir = File(context.filesDir, "fenriro/LiveBeauty").apply { mkdirs() }
        // Rewritten on every call, so each load reads the look that is current at that moment.
        File(dir, "config.json").writeText(LiveBeautyConfig.json(beautyLook))
        return dir.absolutePath
    }

    private fun captureSize(): Size {
        // The longer output edge is clamped to 960..1440. For 720x1280 the front lens gets
        // 1280x960 (4:3) and the back gets 1280x720 (16:9); for 1920x1080 the front gets 1440x1080
        // and the back 1440x810.
        val maxEdge = max(outW, outH).coerceIn(960, 1440)
        return if (useFront) {
            Size(maxEdge, maxEdge * 3 / 4)
        } else {
            Size(maxEdge, maxEdge * 9 / 16)
        }
    }

    private fun closePipeline() {
        // Each step is wrapped separately so one failing close does not skip the rest.
        // surfaceSource and the look settings are kept for a later open or rebind.
        runCatching { player?.pause() }
        runCatching { camera?.stop() }
        runCatching { camera?.close() }
        runCatching { output?.close() }
        runCatching { player?.close() }
        camera = null
        output = null
        player = null
    }

    private fun onMain(block: () -> Unit) {
        // Everything that touches the pipeline goes through here. On the main looper the block
        // runs at once; from any other thread it is posted and runs later, where no caller can
        // catch what it throws, so that is logged.
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else main.post { runCatching(block).onFailure { Log.e(TAG, "posted", it) } }
    }

    companion object {
        private const val TAG = "FenriroBroadcastCamera"
        private const val EFFECT = "effects/LiveBeauty"
        private const val TARGET_EV = 3
        private const val MAX_FACES = 4
        private const val MAX_APP_ZOOM = 1.5f

        /** Maps the app zoom (1..1.5x) to a CameraX linear zoom in 0..1 on a log scale. */
        private fun linearZoom(appZoom: Float): Float {
            // App zoom below 1 is treated as 1. Anything up to 1.01 maps to 0, so 1.005 gives no
            // zoom.
            val clamped = appZoom.coerceIn(1f, MAX_APP_ZOOM)
            if (clamped <= 1.01f) return 0f
            // For 1.5, ln 1.5 / ln 8 is about 0.405 / 2.079, which gives a linear zoom of about
            // 0.195.
            return (ln(clamped.toDouble()) / ln(8.0)).toFloat().coerceIn(0f, 1f)
        }
    }

    /** Fenriro [SurfaceOutput] 가 요구하는 SurfaceHolder 최소 구현. */
    private class IvsSurfaceHolder(
        private val surface: Surface,
        private val width: Int,
        private val height: Int,
    ) : SurfaceHolder {
        /**
         * The size is fixed at construction, which is why the size and format setters below do
         * nothing.
         */
        private val frame = Rect(0, 0, width, height)
        private val callbacks = LinkedHashSet<SurfaceHolder.Callback>()

        override fun addCallback(callback: SurfaceHolder.Callback) {
            callbacks.add(callback)
        }

        override fun removeCallback(callback: SurfaceHolder.Callback) {
            callbacks.remove(callback)
        }

        override fun isCreating(): Boolean = false

        override fun setType(type: Int) = Unit

        override fun setFixedSize(width: Int, height: Int) = Unit

        override fun setSizeFromLayout() = Unit

        override fun setFormat(format: Int) = Unit

        override fun setKeepScreenOn(screenOn: Boolean) = Unit

        override fun lockCanvas(): Canvas? = null

        override fun lockCanvas(dirty: Rect?): Canvas? = null

        override fun unlockCanvasAndPost(canvas: Canvas) = Unit

        /**
         * Returns a copy, so a caller that changes the returned Rect cannot alter the stored
         * frame.
         */
        override fun getSurfaceFrame(): Rect = Rect(frame)

        override fun getSurface(): Surface = surface

        override fun lockHardwareCanvas(): Canvas? = null
    }
}
