/*
 * Builds one slider row per beauty parameter inside a bottom panel and keeps the current
 * BeautyLook, handing a new copy to onChange on every user drag. The toggle button and the close
 * button swap visibility between the button and the panel. Placement margins, the desired scroll
 * height and the title come from LiveAppConfigStore.filter, read at construction and again in
 * applyRemote. Layout changes of the panel or of the button's parent all go through scheduleFit,
 * which posts a single deferred pass that repositions both views and clamps the scroll area
 * height.
 */
package kr.co.velveza.broadcast.ui

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import kr.co.velveza.broadcast.R
import kr.co.velveza.broadcast.beauty.BeautyLook
import kr.co.velveza.broadcast.databinding.BeautyPanelBinding
import kr.co.velveza.broadcast.remote.LiveAppConfigStore

/**
 * 뷰티 보정 패널 컨트롤러. 토글 버튼(기본 VISIBLE)을 탭하면 패널이 열리고,
 * 패널의 닫기 버튼으로 닫힌다.
 *
 * onOpen: 패널을 열 때마다 호출된다.
 *
 * 자체 look 상태를 들고, 슬라이더를 사용자가 움직일 때마다 onChange 로 새 look 을 넘긴다.
 *
 * 리모트 연동:
 *   - LiveAppConfigStore.filter 의 buttonEndPx/buttonLiftPx/panelLiftPx/
 *     panelHeightPx 로 버튼/패널 띄움 위치와 스크롤 영역 높이를 정한다.
 *   - 패널 상단 제목은 filter.title 로 설정.
 */
class BeautyPanelController(
    private val panel: BeautyPanelBinding,
    private val toggleBtn: View,
    initial: BeautyLook,
    private val onChange: (BeautyLook) -> Unit,
    private val onOpen: () -> Unit = {},
) {
    // Only this class assigns look; each slider write replaces it with a copy, so onChange always
    // receives a new instance.
    var look: BeautyLook = initial
        private set

    /** 리모트에서 받아오는 값. */
    private var buttonLiftPx: Int = LiveAppConfigStore.filter.buttonLiftPx
    private var buttonEndPx: Int = LiveAppConfigStore.filter.buttonEndPx
    private var panelLiftPx: Int = LiveAppConfigStore.filter.panelLiftPx
    private var panelHeightPx: Int = LiveAppConfigStore.filter.panelHeightPx

    // 스크롤 높이 보정이 이미 post 되어 있으면 중복 예약하지 않는다.
    private var fitPosted = false

    // Binds a label to a getter and a copy-setter for one BeautyLook field, whose value maps to
    // SeekBar progress 0..100 as value times 100.
    private class Slider(
        val label: String,
        val read: (BeautyLook) -> Float,
        val write: (BeautyLook, Float) -> BeautyLook,
    )

    init {
        toggleBtn.visibility = View.VISIBLE
        panel.root.visibility = View.GONE

        val container = panel.beautySliders
        val inflater = LayoutInflater.from(container.context)
        for (slider in SLIDERS) {
            val row = inflater.inflate(R.layout.beauty_slider_row, container, false)
            row.findViewById<TextView>(R.id.beautyLabel).text = slider.label
            val valueText = row.findViewById<TextView>(R.id.beautyValue)
            val seekBar = row.findViewById<SeekBar>(R.id.beautySeek)
            // Truncates rather than rounds and clamps, so 0.456 shows 45 and 1.3 shows 100.
            val current = (slider.read(look) * 100f).toInt().coerceIn(0, 100)
            valueText.text = current.toString()
            seekBar.progress = current
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    valueText.text = progress.toString()
                    // Progress set from code only refreshes the label; the look changes only on
                    // user drags, where progress 30 writes 0.3.
                    if (!fromUser) return
                    look = slider.write(look, progress / 100f)
                    onChange(look)
                }
                override fun onStartTrackingTouch(bar: SeekBar) {}
                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
            container.addView(row)
        }

        // 패널이나 버튼 부모의 레이아웃이 바뀌면 위치와 스크롤 높이를 다시 맞춘다.
        panel.root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> scheduleFit() }
        (toggleBtn.parent as? View)?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            scheduleFit()
        }
        toggleBtn.setOnClickListener {
            setOpen(true)
            // Runs after setOpen, so the panel is already visible and placed when the callback
            // fires.
            onOpen()
        }
        panel.btnBeautyClose.setOnClickListener { setOpen(false) }

        applyRemote()
    }

    private fun setOpen(open: Boolean) {
        panel.root.visibility = if (open) View.VISIBLE else View.GONE
        toggleBtn.visibility = if (open) View.GONE else View.VISIBLE
        // Placement is applied at once, while fitting is deferred because the scroll top and
        // container height are valid only after layout.
        if (open) {
            // 열 때 현재 리모트 값 기준으로 재배치.
            placeFromScreenBottom()
            scheduleFit()
        }
    }

    private fun scheduleFit() {
        if (fitPosted) return
        fitPosted = true
        // Posting to the view's queue makes several layout changes in one frame collapse into a
        // single fit.
        panel.beautySliders.post {
            fitPosted = false
            placeFromScreenBottom()
            fitScrollToPanel()
        }
    }

    /** 스크롤 영역 높이를 부모 컨테이너의 가용 공간에 맞춰 panelHeightPx 이하(최소 80px)로 조정한다. */
    private fun fitScrollToPanel() {
        val scroll = panel.beautyScroll
        val panelRoot = panel.root
        val panelParent = panelRoot.parent as? View ?: return
        val container = panelParent.parent as? View ?: return
        val containerH = container.height
        // Before the first layout the height is 0, and fitting is skipped until a later layout
        // change schedules it again.
        if (containerH <= 0) return
        val panelBottom = (panelParent.layoutParams as? FrameLayout.LayoutParams)?.bottomMargin ?: 0
        val scrollTop = scroll.top + panelRoot.paddingBottom
        // Example: container 1000 with no padding, bottom margin 200, scroll top 100, panel
        // padding 20 gives 680.
        val available = containerH - container.paddingTop - container.paddingBottom -
            panelBottom - scrollTop
        if (available <= 0) return
        // 리모트 desired 높이(panelHeightPx)를 가용분으로 클램프.
        val desiredPx = panelHeightPx
        // With 680 available, a desired 900 becomes 680 and a desired 50 becomes 80; the minimum
        // wins even when less than 80 is available.
        val scrollH = desiredPx.coerceAtMost(available).coerceAtLeast(80)
        val lp = scroll.layoutParams
        if (lp.height != scrollH) {
            lp.height = scrollH
            scroll.requestLayout()
        }
    }

    /** 저장된 리모트 설정(간격/높이/제목)을 다시 반영. */
    fun applyRemote() {
        val cfg = LiveAppConfigStore.filter
        buttonLiftPx = cfg.buttonLiftPx
        buttonEndPx = cfg.buttonEndPx
        panelLiftPx = cfg.panelLiftPx
        panelHeightPx = cfg.panelHeightPx
        // 뷰티 패널 제목 동적 변경.
        panel.beautyTitle.text = cfg.title
        placeFromScreenBottom()
        scheduleFit()
    }

    private fun placeFromScreenBottom() {
        val buttonRoot = toggleBtn.parent as? View ?: return
        val paddingBottom = buttonRoot.paddingBottom
        val buttonParams = toggleBtn.layoutParams as? FrameLayout.LayoutParams ?: return
        // Margins count from the screen bottom, so the parent's bottom padding is subtracted: lift
        // 120 with padding 48 gives margin 72, and padding above the lift gives 0.
        val buttonLift = (buttonLiftPx - paddingBottom).coerceAtLeast(0)
        val endMargin = buttonEndPx.coerceAtLeast(0)
        val wantGravity = Gravity.END or Gravity.BOTTOM
        if (buttonParams.gravity != wantGravity || buttonParams.bottomMargin != buttonLift || buttonParams.marginEnd != endMargin) {
            buttonParams.gravity = wantGravity
            buttonParams.bottomMargin = buttonLift
            buttonParams.marginEnd = endMargin
            toggleBtn.layoutParams = buttonParams
        }

        val panelParent = panel.root.parent as? View ?: return
        val panelParams = panelParent.layoutParams as? FrameLayout.LayoutParams ?: return
        // Subtracts the button parent's padding, not the panel parent's, so both lifts share one
        // baseline.
        val panelLift = (panelLiftPx - paddingBottom).coerceAtLeast(0)
        if (panelParams.gravity != Gravity.BOTTOM || panelParams.bottomMargin != panelLift) {
            panelParams.gravity = Gravity.BOTTOM
            panelParams.bottomMargin = panelLift
            panelParent.layoutParams = panelParams
        }
    }

    companion object {
        /**
         * List order sets the top-to-bottom order of the rows.
         */
        private val SLIDERS: List<Slider> = listOf(
            Slider("피부", { it.skin }, { l, v -> l.copy(skin = v) }),
            Slider("미백", { it.bright }, { l, v -> l.copy(bright = v) }),
            Slider("피부톤", { it.foundation }, { l, v -> l.copy(foundation = v) }),
            Slider("눈", { it.eyes }, { l, v -> l.copy(eyes = v) }),
            Slider("얼굴", { it.face }, { l, v -> l.copy(face = v) }),
            Slider("턱", { it.chin }, { l, v -> l.copy(chin = v) }),
            Slider("V라인", { it.vline }, { l, v -> l.copy(vline = v) }),
            Slider("볼", { it.cheeks }, { l, v -> l.copy(cheeks = v) }),
            Slider("눈밝기", { it.eyeBright }, { l, v -> l.copy(eyeBright = v) }),
            Slider("치아", { it.teeth }, { l, v -> l.copy(teeth = v) }),
        )
    }
}
