package kr.co.velveza.broadcast.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * 방송 미리보기 홀더. measureBroadcastPreviewSize 로 정한 크기로 자신과 자식을 잰다.
 */
class FixedSizeFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Like RoundRectMaskView, a zero or negative side falls back to standard measurement.
        val (w, h) = measureBroadcastPreviewSize(widthMeasureSpec, heightMeasureSpec)
        if (w > 0 && h > 0) {
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
