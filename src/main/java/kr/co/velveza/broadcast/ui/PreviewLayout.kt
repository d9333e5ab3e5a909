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
    // When height is at least width, the width is kept and the height becomes width × 16/9, so
    // 1080 wide gives 1920 tall. Otherwise the height is kept and the width becomes height × 16/9,
    // so 720 tall gives 1280 wide.
    return if (availH >= availW) {
        val w = availW
        val h = (availW * ratioW / ratioH).toInt().coerceAtLeast(1)
        intArrayOf(w, h)
    } else {
        val h = availH
        val w = (availH * ratioW / ratioH).toInt().coerceAtLeast(1)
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
