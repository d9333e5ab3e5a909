/*
 * Drives the live-statistics part of the broadcast overlay: the live badge, elapsed time, a
 * server-driven flash countdown, sales and on-air counters, and viewer and heart counts. setLive
 * is the hub. Going live stamps the start time, resets the labels and launches coroutine loops in
 * the lifecycle scope; going offline cancels them and clears the counters. Every loop re-checks
 * isLive on each pass. The loops and outside callers share the mutable fields for the deadline and
 * the last counts, and release cancels the jobs held in fields.
 */
package kr.co.velveza.broadcast.ui

import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.velveza.broadcast.R
import kr.co.velveza.broadcast.api.ApiClient
import kr.co.velveza.broadcast.api.ApiResult
import kr.co.velveza.broadcast.api.StreamStatus
import kr.co.velveza.broadcast.databinding.BroadcastOverlayBinding
import kr.co.velveza.broadcast.remote.LiveAppConfigStore

/**
 * UI writes happen in coroutines launched on the given lifecycle scope, and network calls hop to
 * Dispatchers.IO and back, so results are applied on the scope's dispatcher.
 */
class LiveStatsController(
    private val ui: BroadcastOverlayBinding,
    private val apiClient: ApiClient,
    private val scope: LifecycleCoroutineScope,
    private val heartOverlayController: HeartOverlayController? = null,
) {
    /**
     * Every polling loop tests this flag, so clearing it also ends a loop at its next check, even
     * one that was not cancelled.
     */
    private var isLive = false
    private var broadcastStartMs = 0L
    private var timerJob: Job? = null
    private var reportJob: Job? = null
    private var flashSyncJob: Job? = null
    private var flashDisplayJob: Job? = null
    private var previewReady = false
    /**
     * Absolute wall-clock deadline of the flash timer; 0 means no timer is running.
     */
    private var flashEndAtMs: Long = 0L
    private var closeAppBlockedUntilMs: Long = 0L
    private var closeAppRevealJob: Job? = null
    /**
     * -1 marks "no baseline yet", so the first value after going live is shown without a delta or
     * heart burst.
     */
    private var lastSalesAmount: Int = -1
    private var lastHeartCount: Int = -1

    private val salesFormat = NumberFormat.getNumberInstance(Locale.KOREA)

    /**
     * At construction isLive is false and the block time is 0, so the close button and toolbar
     * start visible and the live controls hidden.
     */
    init {
        updateTopRightUi()
    }

    fun setPreviewReady(ready: Boolean) {
        previewReady = ready
        ui.statsOverlay.visibility = if (ready) View.VISIBLE else View.GONE
        updateTopRightUi()
    }

    /**
     * Re-fetches the badge text from LiveAppConfigStore for the current state without changing any
     * other state.
     */
    fun refreshLabels() {
        updateLiveBadge(isLive)
    }

    fun setLive(live: Boolean) {
        isLive = live
        if (live) {
            ui.statsOverlay.visibility = View.VISIBLE
            broadcastStartMs = System.currentTimeMillis()
            updateLiveBadge(true)
            showLiveMetaDefaults()
            startTimer()
            startFlashTimerPolling()
            startReportPolling()
        } else {
            updateLiveBadge(false)
            stopTimer()
            stopFlashTimerPolling()
            stopReportPolling()
            resetOnAirMeta()
            // Resets the flash timer text because the display loop that would overwrite it has
            // been cancelled.
            ui.flashTimer.text = "00:00:00"
            scheduleCloseAppReveal()
        }
        updateTopRightUi()
    }

    /**
     * The badge shows live if either the server or this app reports broadcasting. For hearts, only
     * growth over a known baseline animates: 10 then 13 spawns 3 hearts, while a drop or the first
     * value after a reset spawns none.
     */
    fun updateStreamStatus(status: StreamStatus, appBroadcasting: Boolean) {
        updateLiveBadge(status.isLive || appBroadcasting)
        ui.viewerCount.text = status.viewerCount.toString()
        val hearts = status.heartCount.coerceAtLeast(0)
        val previous = lastHeartCount
        if (previous >= 0 && hearts > previous) {
            heartOverlayController?.spawnHearts(hearts - previous)
        }
        lastHeartCount = hearts
        ui.heartCount.text = hearts.toString()
    }

    /**
     * Recomputes the visibility of every top-right control from isLive and the close-button block
     * time; the toolbar is the inverse of the live controls.
     */
    private fun updateTopRightUi() {
        val allowClose = canShowCloseApp()
        ui.btnCloseApp.visibility = if (allowClose) View.VISIBLE else View.GONE
        ui.btnCloseApp.isEnabled = allowClose
        ui.btnCloseApp.isClickable = allowClose
        ui.liveTopRight.visibility = if (isLive) View.VISIBLE else View.GONE
        ui.btnEndBroadcast.visibility = if (isLive) View.VISIBLE else View.GONE
        ui.onAirStatsRow.visibility = if (isLive) View.VISIBLE else View.GONE
        ui.toolbar.visibility = if (isLive) View.GONE else View.VISIBLE
    }

    /**
     * True only while offline and after the post-broadcast block time has passed.
     */
    fun canShowCloseApp(): Boolean =
        !isLive && System.currentTimeMillis() >= closeAppBlockedUntilMs

    // Keeps the close button hidden briefly after the broadcast ends.
    private fun scheduleCloseAppReveal() {
        closeAppRevealJob?.cancel()
        // The deadline is set before launching, so the coroutine waits only what remains of the
        // 800 ms.
        closeAppBlockedUntilMs = System.currentTimeMillis() + 800L
        ui.btnCloseApp.visibility = View.GONE
        closeAppRevealJob = scope.launch {
            val wait = closeAppBlockedUntilMs - System.currentTimeMillis()
            if (wait > 0) delay(wait)
            // Skips the reveal if a new broadcast started during the wait.
            if (!isLive) updateTopRightUi()
        }
    }

    private fun showLiveMetaDefaults() {
        ui.btnEndBroadcast.visibility = View.VISIBLE
        ui.onAirStatsRow.visibility = View.VISIBLE
        ui.onAirExposure.text = "노출 0"
        ui.onAirSelect.text = "선택 0"
        ui.onAirPay.text = "결제 0"
        ui.salesFloat.visibility = View.VISIBLE
        ui.salesValue.text = "0원"
        ui.salesDelta.visibility = View.GONE
        ui.salesDelta.text = ""
    }

    private fun updateLiveBadge(live: Boolean) {
        ui.liveBadge.setBackgroundResource(
            if (live) R.drawable.bg_studio_badge_live else R.drawable.bg_studio_badge_live_offline
        )
        ui.liveDot.setBackgroundResource(
            if (live) R.drawable.bg_live_dot_live else R.drawable.bg_live_dot_offline
        )
        ui.liveText.text = if (live) {
            LiveAppConfigStore.label(
                ui.liveText.context,
                R.string.status_live,
                LiveAppConfigStore.copy.statusLive,
            )
        } else {
            LiveAppConfigStore.label(
                ui.liveText.context,
                R.string.status_waiting,
                LiveAppConfigStore.copy.statusWaiting,
            )
        }
    }

    /**
     * Two decoupled loops run here. The server is synced every 2 s, and the text is redrawn every
     * 50 ms from the local deadline, so the countdown keeps moving between syncs.
     */
    private fun startFlashTimerPolling() {
        stopFlashTimerPolling()
        flashSyncJob = scope.launch {
            while (isActive && isLive) {
                syncFlashTimerFromServer()
                delay(2000L)
            }
        }
        flashDisplayJob = scope.launch {
            while (isActive && isLive) {
                updateFlashTimerDisplay()
                delay(50L)
            }
        }
    }

    private suspend fun syncFlashTimerFromServer() {
        val resellerCode = apiClient.sessionStore.resellerCode.orEmpty()
        val timerResult = withContext(Dispatchers.IO) {
            apiClient.fetchFlashTimer(resellerCode)
        }
        // On failure the previous deadline is kept, so the display keeps counting down.
        if (timerResult !is ApiResult.Success) return

        val timer = timerResult.data
        if (timer.status == "running") {
            // Converts the server's remaining time into a local deadline; for example, 90000 ms
            // remaining becomes now + 90000.
            flashEndAtMs = System.currentTimeMillis() + timer.remainingMs.coerceAtLeast(0L)
        } else {
            flashEndAtMs = 0L
        }
    }

    private fun updateFlashTimerDisplay() {
        val nowMs = System.currentTimeMillis()
        val remainingMs = if (flashEndAtMs > 0L) {
            (flashEndAtMs - nowMs).coerceAtLeast(0L)
        } else {
            0L
        }
        // Once the deadline passes it is cleared, and the display stays at zero until a sync
        // reports a running timer again.
        if (flashEndAtMs > 0L && remainingMs == 0L) {
            flashEndAtMs = 0L
        }
        ui.flashTimer.text = formatFlashDisplay(remainingMs)
    }

    private fun stopFlashTimerPolling() {
        flashSyncJob?.cancel()
        flashSyncJob = null
        flashDisplayJob?.cancel()
        flashDisplayJob = null
        flashEndAtMs = 0L
    }

    // Formats as minutes:seconds:hundredths.
    private fun formatFlashDisplay(ms: Long): String {
        // For example, 83456 ms gives 8345 hundredths, which is 45 hundredths, 83 s, 23 s and 1
        // min, so "01:23:45". Minutes are not capped at 59.
        val safeMs = ms.coerceAtLeast(0L)
        val totalHundredths = safeMs / 10L
        val hundredths = totalHundredths % 100L
        val totalSeconds = totalHundredths / 100L
        val seconds = totalSeconds % 60L
        val minutes = totalSeconds / 60L
        return String.format(Locale.US, "%02d:%02d:%02d", minutes, seconds, hundredths)
    }

    private fun startTimer() {
        stopTimer()
        timerJob = scope.launch {
            while (isActive && isLive) {
                // Elapsed time comes from the start stamp rather than by counting ticks, so delay
                // drift does not accumulate; for example, 125000 ms shows "02:05".
                val elapsed = System.currentTimeMillis() - broadcastStartMs
                ui.liveTime.text = formatElapsed(elapsed)
                delay(1000L)
            }
        }
    }

    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
        ui.liveTime.text = "00:00"
    }

    private fun startReportPolling() {
        stopReportPolling()
        reportJob = scope.launch {
            // The first poll runs immediately, and later polls run every 2 s while live.
            pollOnAirReports()
            while (isActive && isLive) {
                delay(2000L)
                pollOnAirReports()
            }
        }
    }

    private fun stopReportPolling() {
        reportJob?.cancel()
        reportJob = null
    }

    private suspend fun pollOnAirReports() {
        // The two requests run one after the other. The "all" report feeds the sales amount, and
        // the "on_air" report feeds the counters.
        val salesRes = withContext(Dispatchers.IO) { apiClient.fetchOnAirReport("all") }
        val statsRes = withContext(Dispatchers.IO) { apiClient.fetchOnAirReport("on_air") }

        val salesReport = (salesRes as? ApiResult.Success)?.data
        val statsReport = (statsRes as? ApiResult.Success)?.data

        if (salesReport?.success == true) {
            updateSales(salesReport.totals.salesAmount)
        } else {
            // On failure the last shown amount stays; only visibility follows the live state.
            ui.salesFloat.visibility = if (isLive) View.VISIBLE else View.GONE
        }

        // The counters fall back to the sales report when the on-air report fails, and stay
        // unchanged when both fail.
        val stats = when {
            statsReport?.success == true -> statsReport
            salesReport?.success == true -> salesReport
            else -> null
        }
        if (stats != null) {
            ui.onAirStatsRow.visibility = View.VISIBLE
            ui.onAirExposure.text = "노출 ${stats.totals.exposure.coerceAtLeast(0)}"
            ui.onAirSelect.text = "선택 ${stats.totals.select.coerceAtLeast(0)}"
            ui.onAirPay.text = "결제 ${stats.totals.pay.coerceAtLeast(0)}"
        }
    }

    private fun updateSales(amount: Int) {
        val safeAmount = amount.coerceAtLeast(0)
        ui.salesFloat.visibility = View.VISIBLE
        // The first amount after going live only sets the baseline.
        if (lastSalesAmount < 0) {
            lastSalesAmount = safeAmount
            ui.salesValue.text = "${salesFormat.format(safeAmount)}원"
            return
        }
        // For example, going from 10000 to 15000 shows "+5,000원" for 1.2 s. The hide coroutine is
        // not kept in a field, so release does not cancel it.
        if (safeAmount > lastSalesAmount) {
            val delta = safeAmount - lastSalesAmount
            ui.salesDelta.text = "+${salesFormat.format(delta)}원"
            ui.salesDelta.visibility = View.VISIBLE
            scope.launch {
                delay(1200L)
                ui.salesDelta.visibility = View.GONE
                ui.salesDelta.text = ""
            }
        }
        // A lower amount replaces the baseline silently, with no delta shown.
        lastSalesAmount = safeAmount
        ui.salesValue.text = "${salesFormat.format(safeAmount)}원"
    }

    private fun resetOnAirMeta() {
        // Resetting to -1 makes the next broadcast's first sales and heart values act as fresh
        // baselines.
        lastSalesAmount = -1
        lastHeartCount = -1
        ui.btnEndBroadcast.visibility = View.GONE
        ui.onAirStatsRow.visibility = View.GONE
        ui.onAirExposure.text = "노출 0"
        ui.onAirSelect.text = "선택 0"
        ui.onAirPay.text = "결제 0"
        ui.salesValue.text = "0원"
        ui.salesDelta.visibility = View.GONE
        ui.salesDelta.text = ""
        ui.salesFloat.visibility = View.GONE
    }

    private fun formatElapsed(elapsedMs: Long): String {
        // Minutes are not wrapped into hours; for example, 3725000 ms gives "62:05".
        val minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMs)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMs) % 60
        return String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }

    /**
     * Cancels the jobs held in fields. stopTimer also resets the elapsed-time text to "00:00".
     */
    fun release() {
        closeAppRevealJob?.cancel()
        closeAppRevealJob = null
        stopTimer()
        stopFlashTimerPolling()
        stopReportPolling()
    }
}
