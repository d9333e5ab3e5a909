/*
 * Keeps the mic toggle and its level bars in step with the muted flag and the last reported level.
 * setMuted restyles the toolbar button, the label and the optional studio chip, then redraws the
 * bars through applyLevel. updateLevel only stores the level and, when unmuted, posts a redraw.
 * lastLevel survives muting, so unmuting restores the previous bar heights.
 */
package kr.co.velveza.broadcast.ui

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import kr.co.velveza.broadcast.R
import kr.co.velveza.broadcast.remote.LiveAppConfigStore

/** 마이크 ON/OFF · 레벨 미터 UI */
class MicUiController(
    private val micButton: View,
    private val micLabel: TextView,
    private val levelContainer: View,
    private val levelBars: List<View>,
    private val chipMic: View? = null,
    private val chipMicText: TextView? = null,
    private val chipLevelBars: List<View> = emptyList(),
) {
    private var muted = false
    private var lastLevel = 0f

    fun setMuted(muted: Boolean) {
        this.muted = muted
        if (muted) {
            micButton.setBackgroundResource(R.drawable.bg_toolbar_btn_mic_muted)
            micLabel.setTextColor(ContextCompat.getColor(micButton.context, R.color.mic_muted_text))
            micLabel.text = LiveAppConfigStore.label(micButton.context, R.string.mic_off, LiveAppConfigStore.copy.micOff)
            levelContainer.visibility = View.GONE
            levelBars.forEach { it.visibility = View.GONE }
            chipMic?.setBackgroundResource(R.drawable.bg_studio_chip_mic_muted)
            chipMicText?.text = "OFF"
            applyLevel(0f)
        } else {
            micButton.setBackgroundResource(R.drawable.bg_toolbar_btn_mic_active)
            micLabel.setTextColor(ContextCompat.getColor(micButton.context, R.color.mic_active_text))
            micLabel.text = LiveAppConfigStore.label(micButton.context, R.string.mic_on, LiveAppConfigStore.copy.micOn)
            levelContainer.visibility = View.VISIBLE
            levelBars.forEach { it.visibility = View.VISIBLE }
            chipMic?.setBackgroundResource(R.drawable.bg_studio_chip_mic)
            chipMicText?.text = "ON"
            applyLevel(lastLevel)
        }
    }

    /**
     * Replays setMuted with the current state, which re-reads both labels through
     * LiveAppConfigStore.
     */
    fun refreshLabels() {
        setMuted(muted)
    }

    /** 0f..1f 입력 레벨 */
    fun updateLevel(level: Float) {
        // The level is stored even while muted, so it is ready when the mic is unmuted.
        lastLevel = level.coerceIn(0f, 1f)
        if (!muted) {
            // post runs the redraw on the view's UI thread, so levels can come from a background
            // callback. applyLevel checks muted again, so a redraw queued before muting renders
            // zero.
            micButton.post { applyLevel(lastLevel) }
        }
    }

    fun release() {
        // Shrinks every bar to its minimum height and leaves muted and lastLevel unchanged.
        applyLevel(0f)
    }

    private fun applyLevel(level: Float) {
        if (muted) {
            renderBars(levelBars, 0f)
            renderBars(chipLevelBars, 0f)
            return
        }
        val clamped = level.coerceIn(0f, 1f)
        renderBars(levelBars, clamped)
        renderBars(chipLevelBars, clamped)
    }

    private fun renderBars(bars: List<View>, level: Float) {
        if (bars.isEmpty()) return
        // Bars range from 3 to 14 dp, which is 6 to 28 px at density 2.
        val maxHeightPx = (14 * micButton.resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val minHeightPx = (3 * micButton.resources.displayMetrics.density).toInt().coerceAtLeast(1)
        bars.forEachIndexed { index, bar ->
            bar.visibility = View.VISIBLE
            // Later bars reach higher. At level 0.5 and density 2, bar 0 gives 0.45×0.5×28 = 6.3,
            // which becomes 6 px, and bar 3 gives 12.6, which becomes 12 px. From bar 4 on the
            // factor exceeds 1, so loud input is capped at 28 px.
            val heightFactor = 0.45f + index * 0.15f
            val px = (heightFactor * level * maxHeightPx).toInt().coerceAtLeast(minHeightPx).coerceAtMost(maxHeightPx)
            // A bottom-centre pivot makes the bars grow upward. The scale is relative to the
            // laid-out height, and a bar that is not yet laid out keeps scale 1.
            bar.pivotX = bar.width / 2f
            bar.pivotY = bar.height.toFloat()
            bar.scaleY = if (bar.height > 0) px.toFloat() / bar.height else 1f
        }
    }
}
