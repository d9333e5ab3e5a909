/*
 * Runs the live broadcast screen: it builds the overlay controllers, asks for camera and mic
 * permission, then loads the remote config and the channel off the main thread before creating a
 * BroadcastManager and setting it up. The activity is also the manager's listener, and every
 * change of live state goes through applyLive, which drives the stats, the studio overlays, the
 * mic meter and a 3-second stream-status poll. broadcastController stays null until a configured
 * channel loads, so the buttons and lifecycle hooks treat null as "not ready yet". On resume it
 * refreshes the remote labels once a channel has loaded. On destroy it releases the controller
 * before tearing down the views.
 */
package kr.co.velveza.broadcast

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.velveza.broadcast.api.ApiClient
import kr.co.velveza.broadcast.api.ApiResult
import kr.co.velveza.broadcast.beauty.BeautyLookStore
import kr.co.velveza.broadcast.broadcast.BroadcastManager
import kr.co.velveza.broadcast.broadcast.BroadcastSessionState
import kr.co.velveza.broadcast.databinding.ActivityBroadcastBinding
import kr.co.velveza.broadcast.remote.LiveAppConfigStore
import kr.co.velveza.broadcast.ui.BeautyPanelController
import kr.co.velveza.broadcast.ui.BroadcastConfirmDialog
import kr.co.velveza.broadcast.ui.HeartOverlayController
import kr.co.velveza.broadcast.ui.LiveStatsController
import kr.co.velveza.broadcast.ui.MicLevelMonitor
import kr.co.velveza.broadcast.ui.MicUiController
import kr.co.velveza.broadcast.ui.StudioOverlayController
import kr.co.velveza.broadcast.update.AppProcessGuard

/**
 * Passed as the listener when prepare() creates the manager; the listener callbacks return early
 * once ui is null, because they can arrive while or after the screen is destroyed.
 */
class BroadcastActivity : AppCompatActivity(), BroadcastManager.Listener {
    /**
     * Set in onCreate and cleared in onDestroy, so a null check on it doubles as a "screen still
     * alive" test throughout the class.
     */
    var ui: ActivityBroadcastBinding? = null
    /**
     * Assigned first thing in onCreate; the loadRemoteConfigResult and loadStreamStatusResult
     * extensions read it, so they must not run before that.
     */
    lateinit var apiClient: ApiClient
    /**
     * Null until prepare() sees a configured channel; a second prepare() reuses the existing
     * instance instead of creating another.
     */
    internal var broadcastController: BroadcastController? = null

    private lateinit var beautyStore: BeautyLookStore
    private var liveStats: LiveStatsController? = null
    private var studio: StudioOverlayController? = null
    private var micUi: MicUiController? = null
    private var micLevelMonitor: MicLevelMonitor? = null
    private var beautyPanel: BeautyPanelController? = null
    private var endDialog: BroadcastConfirmDialog? = null
    private var exitDialog: BroadcastConfirmDialog? = null
    private var statusPollJob: Job? = null
    /**
     * Empty until a channel loads; the status poll sends it, and polling only starts when live,
     * which needs a controller that prepare() creates after setting this.
     */
    private var resellerCode = ""
    /**
     * Kept here even while there is no controller, so a toggle made before the channel loads is
     * pushed into the controller in prepare().
     */
    private var micMuted = false
    /**
     * Last state applied by applyLive; it filters repeated transitions and is the loop condition
     * of the status poll.
     */
    private var live = false
    /**
     * startFlow can be reached from onCreate and from every permission result, so this makes the
     * config and channel load happen once per activity instance.
     */
    private var flowStarted = false
    /**
     * onResume refreshes the remote config only once this is true, leaving the first fetch to
     * startFlow.
     */
    private var channelLoaded = false
    /**
     * True from a switch request until the controller's callback; it blocks repeated taps and
     * chooses which label the switch button shows.
     */
    private var switchingCamera = false
    /**
     * A single shared Runnable, so showMessage and onDestroy can remove the pending hide by
     * identity.
     */
    private val hideMessage = Runnable { ui?.overlay?.statusMessage?.visibility = View.GONE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        apiClient = ApiClient.getInstance(this)
        beautyStore = BeautyLookStore(this)
        // Cached config first, so labels are themed before the network fetch returns.
        LiveAppConfigStore.load(this)
        val binding = ActivityBroadcastBinding.inflate(layoutInflater)
        ui = binding
        setContentView(binding.root)
        val overlay = binding.overlay

        liveStats = LiveStatsController(
            overlay,
            apiClient,
            lifecycleScope,
            HeartOverlayController(overlay.heartLayer, overlay.productOverlayHost),
        )
        studio = StudioOverlayController(overlay, apiClient, lifecycleScope)
        micUi = MicUiController(
            micButton = overlay.btnToggleMic,
            micLabel = overlay.micLabel,
            levelContainer = overlay.micLevelContainer,
            levelBars = listOf(overlay.micBar1, overlay.micBar2, overlay.micBar3, overlay.micBar4),
            chipMic = overlay.chipMic,
            chipMicText = overlay.chipMicText,
            chipLevelBars = listOf(overlay.chipMicBar1, overlay.chipMicBar2, overlay.chipMicBar3),
        )
        // The simulated meter writes into micUi; prepare() also gives the controller a level
        // listener, so both sources update the same bars.
        micLevelMonitor = MicLevelMonitor(lifecycleScope) { level -> micUi?.updateLevel(level) }
        // The panel starts from the stored look; its edits go through BeautyLookSaver, which gets
        // the store and this activity.
        beautyPanel = BeautyPanelController(
            overlay.beautyPanelInclude,
            overlay.btnBeauty,
            beautyStore.load(),
            BeautyLookSaver(beautyStore, this),
        )
        // applyLive ignores a repeated state, so if a later onBroadcastingChanged(false) did
        // arrive it would change nothing.
        endDialog = BroadcastConfirmDialog(this, overlay.overlayRoot, BroadcastConfirmDialog.Type.END_BROADCAST, {
            broadcastController?.stopBroadcast()
            // The manager sends no onBroadcastingChanged(false) after a user stop.
            applyLive(false)
        })
        exitDialog = BroadcastConfirmDialog(this, overlay.overlayRoot, BroadcastConfirmDialog.Type.EXIT_APP, { finish() })

        // Before prepare() finishes the controller is null, so a tap shows the channel_not_ready
        // message instead of starting.
        overlay.btnBroadcast.setOnClickListener {
            val controller = broadcastController
            if (controller == null) showMessage(getString(R.string.channel_not_ready)) else controller.startBroadcast()
        }
        overlay.btnEndBroadcast.setOnClickListener { endDialog?.show() }
        overlay.btnCloseApp.setOnClickListener { exitDialog?.show() }
        // Back never finishes the screen directly; it always goes through the exit confirmation.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                exitDialog?.show()
            }
        })
        overlay.btnSwitchCamera.setOnClickListener { switchCamera() }
        overlay.btnToggleMic.setOnClickListener { setMicMuted(!micMuted) }
        overlay.btnAllowPermission.setOnClickListener {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS)
        }
        // Only a change of size reaches the controller; a pure move such as left 0→10 with right
        // 100→110 keeps the width at 100 and is ignored.
        binding.previewHolder.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l != or - ol || b - t != ob - ot) broadcastController?.onPreviewLayoutChanged()
        }
        // Uses the cached config loaded above, before any network fetch.
        applyLabels()

        // When the guard reports a restart, the permission check and the flow start are skipped.
        if (AppProcessGuard.restartIfStale(this)) return
        // Without both permissions the panel stays visible, and the flow starts from
        // onRequestPermissionsResult once they are granted.
        if (hasPermissions()) startFlow() else overlay.permissionPanel.visibility = View.VISIBLE
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Rechecks the real grants instead of grantResults; if either permission is missing
        // nothing starts, and startFlow's guard makes a repeated result harmless.
        if (requestCode == REQUEST_PERMISSIONS && hasPermissions()) startFlow()
    }

    override fun onResume() {
        super.onResume()
        if (AppProcessGuard.restartIfStale(this)) return
        broadcastController?.let {
            // Read first: onActivityResume clears it.
            val resuming = it.shouldResumeBroadcastAfterInterruption()
            it.onActivityResume()
            if (resuming) showMessage("방송을 다시 연결합니다.")
        }
        if (channelLoaded) refreshRemoteConfig()
    }

    override fun onPause() {
        // Forwarded before super.onPause so the controller pauses while the activity is still in
        // its resumed state.
        broadcastController?.onActivityPause()
        super.onPause()
    }

    override fun onDestroy() {
        // The controller's release still calls back into this screen, so it goes first.
        broadcastController?.release()
        broadcastController = null
        // Stops the poll before ui is cleared, though the loop also checks ui on each pass.
        statusPollJob?.cancel()
        micLevelMonitor?.stop()
        liveStats?.release()
        studio?.release()
        micUi?.release()
        endDialog?.dismiss()
        exitDialog?.dismiss()
        // Drops a pending hide so it cannot fire after ui is cleared.
        ui?.overlay?.statusMessage?.removeCallbacks(hideMessage)
        ui = null
        super.onDestroy()
    }

    /**
     * Each call replaces the text and restarts the 4-second hide timer: a message at 0 s and
     * another at 3 s stay until 7 s. After destroy the call is dropped.
     */
    fun showMessage(text: String) {
        val view = ui?.overlay?.statusMessage ?: return
        view.text = text
        view.visibility = View.VISIBLE
        view.removeCallbacks(hideMessage)
        view.postDelayed(hideMessage, MESSAGE_MS)
    }

    /**
     * Adds the "오류: " prefix unless the text already contains "오류", so "timeout" becomes "오류:
     * timeout" and an already prefixed server message is not prefixed twice.
     */
    fun formatError(message: String): String =
        if (message.contains("오류")) message else "오류: $message"

    override fun onStateChanged(state: BroadcastSessionState) {
        Log.i(TAG, "session state=$state")
    }

    override fun onReadyChanged(ready: Boolean) {
        if (ui == null) return
        liveStats?.setPreviewReady(ready)
    }

    override fun onBroadcastingChanged(live: Boolean) {
        if (ui == null) return
        applyLive(live)
    }

    override fun onError(message: String) {
        if (ui == null) return
        showMessage(formatError(message))
    }

    /**
     * Both camera and mic must be granted; one denial is enough to return false.
     */
    private fun hasPermissions(): Boolean = PERMISSIONS.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Hides the permission panel, fetches the config on IO and applies it only on success, so a
     * failed fetch keeps the cached labels; prepare() runs either way.
     */
    private fun startFlow() {
        if (flowStarted) return
        flowStarted = true
        ui?.overlay?.permissionPanel?.visibility = View.GONE
        lifecycleScope.launch(BroadcastExceptionHandler(this)) {
            val config = withContext(Dispatchers.IO) { loadRemoteConfigResult() }
            if (config is ApiResult.Success) {
                LiveAppConfigStore.accept(config.data, this@BroadcastActivity)
                applyLabels()
            }
            prepare()
        }
    }

    /**
     * Loads the channel on IO and ends in one of three states: controller set up, a message shown
     * with no controller, or a move to login.
     */
    private suspend fun prepare() {
        when (val result = withContext(Dispatchers.IO) { loadChannelResult() }) {
            is ApiResult.Success -> {
                val bundle = result.data
                val channel = bundle.channel
                // The controller stays null and channelLoaded stays false, so start taps show the
                // not-ready message and onResume does not refresh the config.
                if (!bundle.configured || channel == null) {
                    showMessage(getString(R.string.channel_not_ready) + "\n" + getString(R.string.web_manage_hint))
                    return
                }
                // Null here means the screen was destroyed during the load, so nothing is created.
                val binding = ui ?: return
                channelLoaded = true
                resellerCode = channel.resellerCode
                val controller = broadcastController ?: BroadcastManager(this, binding.previewHolder, this)
                broadcastController = controller
                // The order is setup, then the stored look, the level listener and the mute state,
                // so the controller ends up in the state the screen already shows.
                controller.setup(channel, bundle.quality)
                // setup resets the look, so the stored one is applied after it.
                controller.setBeautyLook(beautyStore.load())
                controller.setMicLevelListener { level -> micUi?.updateLevel(level) }
                controller.isMicMuted = micMuted
                studio?.configure(channel.resellerCode, channel.chatOverlayOn, channel.productOverlayOn)
            }
            is ApiResult.Error -> if (result.loginRequired) {
                apiClient.logout()
                startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
            } else {
                showMessage(formatError(result.message))
            }
        }
    }

    /**
     * A failed fetch or a destroyed screen leaves the current labels as they are.
     */
    private fun refreshRemoteConfig() {
        lifecycleScope.launch(BroadcastExceptionHandler(this)) {
            val config = withContext(Dispatchers.IO) { refreshRemoteConfigResult() }
            if (config !is ApiResult.Success || ui == null) return@launch
            LiveAppConfigStore.accept(config.data, this@BroadcastActivity)
            applyLabels()
        }
    }

    /**
     * Each label is resolved from LiveAppConfigStore with its string resource and the remote copy
     * value; the mic, stats and beauty controllers then refresh their own labels. Safe before they
     * exist, since all are nullable.
     */
    private fun applyLabels() {
        val overlay = ui?.overlay ?: return
        val copy = LiveAppConfigStore.copy
        overlay.btnBroadcast.text = LiveAppConfigStore.label(this, R.string.broadcast_start, copy.broadcastStart)
        overlay.btnEndBroadcast.text = LiveAppConfigStore.label(this, R.string.broadcast_stop, copy.broadcastStop)
        overlay.btnSwitchCameraLabel.text = if (switchingCamera) {
            LiveAppConfigStore.label(this, R.string.camera_switching, copy.cameraSwitching)
        } else {
            LiveAppConfigStore.label(this, R.string.camera_switch, copy.cameraSwitch)
        }
        micUi?.refreshLabels()
        liveStats?.refreshLabels()
        beautyPanel?.applyRemote()
    }

    /**
     * Ignored with no controller or while a switch is pending; the label shows the switching text
     * until the controller's callback clears the flag.
     */
    private fun switchCamera() {
        val controller = broadcastController ?: return
        if (switchingCamera) return
        switchingCamera = true
        applyLabels()
        controller.switchCamera {
            switchingCamera = false
            applyLabels()
        }
    }

    /**
     * The flag is stored first, so the monitor decision in updateMicLevelMonitor sees the new
     * value.
     */
    private fun setMicMuted(muted: Boolean) {
        micMuted = muted
        broadcastController?.isMicMuted = muted
        micUi?.setMuted(muted)
        updateMicLevelMonitor()
    }

    /** The simulated level meter runs while live with the mic on. */
    private fun updateMicLevelMonitor() {
        if (live && !micMuted) micLevelMonitor?.start() else micLevelMonitor?.stop()
    }

    /**
     * Returns early when the state is unchanged, so both the end dialog and the listener can
     * report false. The old poll is cancelled before a new one starts, which keeps at most one
     * poll running.
     */
    private fun applyLive(live: Boolean) {
        if (this.live == live) return
        this.live = live
        liveStats?.setLive(live)
        studio?.onBroadcastingChanged(live)
        updateMicLevelMonitor()
        statusPollJob?.cancel()
        statusPollJob = if (live) startStatusPolling() else null
    }

    /**
     * Each pass fetches once, updates the stats with whether the controller is broadcasting,
     * forwards a non-blank session id, then waits 3 s; a failed fetch is skipped and retried on
     * the next pass.
     */
    private fun startStatusPolling(): Job = lifecycleScope.launch(BroadcastExceptionHandler(this)) {
        while (isActive && live) {
            val result = withContext(Dispatchers.IO) { loadStreamStatusResult(resellerCode) }
            if (result is ApiResult.Success && ui != null) {
                val status = result.data
                liveStats?.updateStreamStatus(status, broadcastController?.isBroadcasting == true)
                if (status.liveSessionId.isNotBlank()) studio?.onLiveSessionChanged(status.liveSessionId)
            }
            delay(STATUS_POLL_MS)
        }
    }

    companion object {
        private const val TAG = "BroadcastActivity"
        /**
         * Matched in onRequestPermissionsResult to tell this request from others.
         */
        private const val REQUEST_PERMISSIONS = 1001
        private const val STATUS_POLL_MS = 3_000L
        private const val MESSAGE_MS = 4_000L
        /**
         * Requested together by the allow button and all checked by hasPermissions.
         */
        private val PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }
}
