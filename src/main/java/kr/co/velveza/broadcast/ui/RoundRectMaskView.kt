/*
 * Draws a black mask over everything outside a rounded rectangle that fills the view, so only the
 * rounded area of whatever lies beneath stays visible. Sizing comes from
 * measureBroadcastPreviewSize, and drawing fills one even-odd path that is rebuilt on every frame.
 */
package kr.co.velveza.broadcast.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kr.co.velveza.broadcast.R

/**
 * 미리보기 뷰 위에 올려 둥근 모서리 밖 영역을 검정으로 덮음.
 * 바닥을 채운 뒤 둥근 사각을 제외하는 구멍 경로를 한 번에 그린다.
 */
class RoundRectMaskView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.FILL
    }
    private val path = Path()

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
        isFocusable = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // If either computed side is zero or negative, the view falls back to standard View
        // measurement.
        val (w, h) = measureBroadcastPreviewSize(widthMeasureSpec, heightMeasureSpec)
        if (w > 0 && h > 0) {
            setMeasuredDimension(w, h)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        // The radius is read on every draw; with a radius of 0 both shapes coincide and nothing
        // gets painted.
        val r = resources.getDimension(R.dimen.preview_corner_radius)
        path.rewind()
        // Under EVEN_ODD, points inside both the rectangle and the rounded rectangle are covered
        // twice and stay unpainted, so only the four corner slivers come out black.
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(0f, 0f, w, h, Path.Direction.CW)
        path.addRoundRect(0f, 0f, w, h, r, r, Path.Direction.CW)
        canvas.drawPath(path, paint)
    }
}
