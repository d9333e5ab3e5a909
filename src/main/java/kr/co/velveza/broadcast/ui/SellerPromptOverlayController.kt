/*
 * While broadcasting, it polls the seller-prompt API every two seconds and shows each new prompt
 * in a speech bubble that fades out after a clamped time. onBroadcastingChanged starts and stops
 * the poll loop, and configure must supply a non-blank reseller code or every poll returns at
 * once. The first poll after going live or after a session change only records the current prompt
 * id, so a prompt that already exists is not shown again. View changes for the bubble run through
 * the main-thread handler, and hideRunnable tracks the pending auto-hide.
 */
package kr.co.velveza.broadcast.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.velveza.broadcast.api.ApiClient
import kr.co.velveza.broadcast.api.ApiResult

class SellerPromptOverlayController(
    private val bubbleWrap: View,
    private val bubbleView: TextView,
    private val apiClient: ApiClient,
    private val scope: LifecycleCoroutineScope,
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pollJob: Job? = null
    private var hideRunnable: Runnable? = null
    private var resellerCode: String = ""
    /**
     * Id of the last recorded prompt; non-forced polls send it as since, and clearing it makes the
     * next poll start fresh.
     */
    private var sincePromptId: String = ""
    private var broadcasting = false
    /** 방송 시작 직후 첫 폴은 말풍선 없이 since 만 맞춤 */
    private var bootstrapPoll = false

    fun onBroadcastingChanged(live: Boolean) {
        broadcasting = live
        if (!live) {
            stopPolling()
            hideBubble()
            sincePromptId = ""
            bootstrapPoll = false
        } else {
            // This is set before polling starts so the forced first poll only syncs sincePromptId.
            bootstrapPoll = true
            startPolling()
        }
    }

    /**
     * The bubble and the since id reset for a new session, but polling keeps running.
     */
    fun onLiveSessionChanged() {
        sincePromptId = ""
        bootstrapPoll = true
        hideBubble()
    }

    fun configure(resellerCode: String) {
        this.resellerCode = resellerCode
    }

    fun release() {
        stopPolling()
        hideBubble()
    }

    private fun startPolling() {
        pollJob?.cancel()
        pollJob = scope.launch {
            // The first poll is forced with an empty since, so the current prompt comes back
            // whatever id was stored before.
            pollOnce(force = true)
            // The loop ends once broadcasting turns false or the job is cancelled; delay is also a
            // point where cancellation takes effect.
            while (isActive && broadcasting) {
                delay(POLL_MS)
                pollOnce(force = false)
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    private suspend fun pollOnce(force: Boolean) {
        if (!broadcasting || resellerCode.isBlank()) return
        val since = if (force) "" else sincePromptId
        val result = withContext(Dispatchers.IO) {
            apiClient.fetchSellerPrompt(resellerCode, since)
        }
        // A failed fetch is dropped silently, and the next tick tries again.
        if (result !is ApiResult.Success) return
        val prompt = result.data
        if (!prompt.hasPrompt) {
            // If no prompt exists at bootstrap, bootstrap ends, so the next prompt that appears is
            // shown.
            if (bootstrapPoll) {
                bootstrapPoll = false
            }
            return
        }
        if (prompt.unchanged || prompt.text.isBlank()) return
        sincePromptId = prompt.promptId
        // During bootstrap the prompt id is stored but the bubble stays hidden.
        if (bootstrapPoll) {
            bootstrapPoll = false
            return
        }
        showBubble(prompt.text, prompt.durationMs)
    }

    private fun showBubble(text: String, durationMs: Long) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        mainHandler.post {
            // Any pending hide from the previous bubble is cancelled, so the new text gets its
            // full display time.
            hideRunnable?.let { mainHandler.removeCallbacks(it) }
            bubbleView.text = clean
            bubbleWrap.alpha = 0f
            bubbleWrap.scaleX = 0.92f
            bubbleWrap.scaleY = 0.92f
            bubbleWrap.visibility = View.VISIBLE
            // A fade-out still running is cancelled by this animation; its listener goes first so
            // that its end does not hide the new bubble.
            bubbleWrap.animate()
                .setListener(null)
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(280L)
                .start()
            // For example, 1000 becomes 4200 ms and 30000 becomes 21600 ms.
            val hideMs = durationMs.coerceIn(4200L, 21_600L)
            hideRunnable = Runnable { fadeOutBubble() }
            mainHandler.postDelayed(hideRunnable!!, hideMs)
        }
    }

    private fun fadeOutBubble() {
        hideRunnable = null
        bubbleWrap.animate()
            .alpha(0f)
            .scaleX(0.96f)
            .scaleY(0.96f)
            .setDuration(280L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    bubbleWrap.visibility = View.GONE
                    // The listener is cleared because the view's animator keeps it for later
                    // animations, where it would otherwise hide the bubble at the end of the next
                    // show animation.
                    bubbleWrap.animate().setListener(null)
                }
            })
            .start()
    }

    private fun hideBubble() {
        hideRunnable?.let { mainHandler.removeCallbacks(it) }
        hideRunnable = null
        // Any running show or fade animation stops first, so the bubble disappears at once.
        bubbleWrap.animate().cancel()
        bubbleWrap.visibility = View.GONE
        // Alpha 0 matches the starting state that showBubble sets before it fades in.
        bubbleWrap.alpha = 0f
    }

    companion object {
        private const val POLL_MS = 2000L
    }
}
