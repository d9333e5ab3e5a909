/*
 * Sizes the broadcast preview from its measure specs. Also clips the preview to rounded corners,
 * rebuilding the outline from the view's current size with preview_corner_radius.
 */
package kr.co.velveza.broadcast.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import kr.co.velveza.broadcast.R

/** 방송 미리보기 크기를 16:9 비율로 계산해 (가로, 세로) 로 돌려준다. */
fun measureBroadcastPreviewSize(widthMeasureSpec: Int, heightMeasureSpec: Int): IntArray {
    val availW = View.MeasureSpec.getSize(widthMeasureSpec)
    val availH = View.MeasureSpec.getSize(heightMeasureSpec)
    if (availW <= 0 || availH <= 0) return intArrayOf(0, 0)

    val ratioW = 16f
    val ratioH = 9f
    // When height is at least width, the preview is 9:16 and the width is kept unless the height
    // would then exceed availH: 1080x2340 gives 1080x1920, 1080x1800 gives 1012x1799. Otherwise it
    // is 16:9 and the height is kept unless the width would exceed availW: 1280x720 gives
    // 1280x720, 1000x800 gives 999x562.
    return if (availH >= availW) {
        val w = minOf(availW, (availH * ratioH / ratioW).toInt()).coerceAtLeast(1)
        val h = (w * ratioW / ratioH).toInt().coerceAtLeast(1)
        intArrayOf(w, h)
    } else {
        val h = minOf(availH, (availW * ratioH / ratioW).toInt()).coerceAtLeast(1)
        val w = (h * ratioW / ratioH).toInt().coerceAtLeast(1)
        intArrayOf(w, h)
    }
}

fun View.applyPreviewRoundClip() {
    val radius = resources.getDimension(R.dimen.preview_corner_radius)
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
    }
    clipToOutline = true
}
