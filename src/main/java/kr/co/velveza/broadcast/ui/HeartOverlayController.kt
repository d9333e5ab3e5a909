/*
 * Spawns floating emoji hearts over the broadcast. spawnHearts schedules staggered spawnOne calls
 * on heartLayer. Each call adds a non-clickable TextView at the bottom-end corner, animates it
 * upward and then removes it. spawnBottomMarginPx lifts the start point above productOverlayHost
 * while that view is visible.
 */
package kr.co.velveza.broadcast.ui

import android.animation.ObjectAnimator
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.random.Random

/**
 * 시청자 하트 연출.
 * 방송 화면 우하단에서 이모지가 솟아오르며 사라짐.
 */
class HeartOverlayController(
    private val heartLayer: FrameLayout,
    private val productOverlayHost: View? = null,
) {

    private val emojis = listOf("❤️", "💖", "💗", "💕", "🧡")

    fun spawnHearts(count: Int) {
        // Counts outside 1..12 are clamped, so 0 or a negative count still spawns one heart and 30
        // spawns twelve.
        val n = count.coerceIn(1, 12)
        // Each heart is posted 90 ms after the previous one, so twelve hearts start across 0 to
        // 990 ms.
        repeat(n) { index ->
            heartLayer.postDelayed({ spawnOne() }, (index * 90L))
        }
    }

    private fun spawnOne() {
        val context = heartLayer.context
        val tv = TextView(context).apply {
            text = emojis[Random.nextInt(emojis.size)]
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
            alpha = 0f
            isClickable = false
            isFocusable = false
        }
        // nextInt(51) yields 0..50, so the end margin falls between 4 and 54 dp and scatters the
        // hearts sideways.
        val margin = dp(4 + Random.nextInt(51))
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.END,
        ).apply {
            bottomMargin = spawnBottomMarginPx()
            marginEnd = margin
        }
        heartLayer.addView(tv, params)

        // The negative X drift of 10 to 50 dp carries each heart leftward while it rises 360 dp.
        val drift = -dp(10 + Random.nextInt(41)).toFloat()
        val anim = ObjectAnimator.ofPropertyValuesHolder(
            tv,
            android.animation.PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f, 0f),
            android.animation.PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -dp(360).toFloat()),
            android.animation.PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, drift),
            android.animation.PropertyValuesHolder.ofFloat(View.SCALE_X, 0.6f, 1f, 0.9f),
            android.animation.PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.6f, 1f, 0.9f),
            android.animation.PropertyValuesHolder.ofFloat(View.ROTATION, 0f, -4f, 8f),
        ).apply {
            duration = 3_600L
        }
        anim.addListener(
            object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // Removing the view when the 3.6 s animation ends keeps heartLayer from piling
                    // up finished hearts.
                    heartLayer.removeView(tv)
                }
            },
        )
        anim.start()
    }

    /** 상품 오버레이가 보이면 그 바로 위에서 솟아오르도록 시작 위치를 잡음. */
    private fun spawnBottomMarginPx(): Int {
        val host = productOverlayHost
        if (host != null && host.visibility == View.VISIBLE) {
            // Before layout the host height is 0, so 96 dp is assumed. A visible host 200 px tall
            // at density 2 gives 200 + 32 = 232 px.
            val h = if (host.height > 0) host.height else dp(96)
            return h + dp(16)
        }
        return dp(60)
    }

    /**
     * Truncates to whole pixels, e.g. 4 dp at density 2.625 is 10.5, which becomes 10 px.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            heartLayer.resources.displayMetrics,
        ).toInt()
}
