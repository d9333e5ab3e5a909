/*
 * Shows a confirm/cancel card by adding an inflated view to a host ViewGroup supplied by the
 * caller, instead of opening a window, with its texts chosen by Type. show() builds and attaches
 * the view and records it in overlayRoot. dismiss() detaches it and clears that field, which is
 * what isShowing reads.
 */
package kr.co.velveza.broadcast.ui

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import kr.co.velveza.broadcast.databinding.DialogBroadcastConfirmBinding

/**
 * 방송 확인 팝업 - FrameLayout 오버레이로 사용
 *
 * 별도 Window 대신 overlayHost 레이아웃에 뷰를 추가하는 오버레이 방식으로 표시합니다.
 */
class BroadcastConfirmDialog(
    private val activity: AppCompatActivity,
    private val overlayHost: ViewGroup,
    private val type: Type,
    private val onConfirm: () -> Unit,
    private val onCancel: (() -> Unit)? = null
) {

    enum class Type {
        END_BROADCAST,
        EXIT_APP
    }

    private var overlayRoot: View? = null

    fun isShowing(): Boolean = overlayRoot != null

    fun show() {
        if (activity.isFinishing || activity.isDestroyed) return
        // Removing any view left from a previous show keeps at most one overlay per instance
        // attached.
        dismiss()

        val binding = DialogBroadcastConfirmBinding.inflate(LayoutInflater.from(activity))

        when (type) {
            Type.END_BROADCAST -> {
                binding.dialogTitle.text = "방송을 종료할까요?"
                binding.dialogMessage.text = "라이브 송출이 중단되며 시청자 화면에서 방송이 종료됩니다."
                binding.dialogBtnConfirm.text = "방송 종료"
            }
            Type.EXIT_APP -> {
                binding.dialogTitle.text = "나가기"
                binding.dialogMessage.text = "방송 화면을 종료하시겠습니까?"
                binding.dialogBtnConfirm.text = "나가기"
            }
        }

        binding.dialogBtnCancel.setOnClickListener {
            onCancel?.invoke()
            dismiss()
        }

        // 배경 탭하면 취소
        binding.root.setOnClickListener {
            onCancel?.invoke()
            dismiss()
        }

        // 카드 뷰 내부 클릭은 전파 차단
        binding.dialogCard.setOnClickListener { }

        binding.dialogBtnConfirm.setOnClickListener {
            // The overlay is removed before onConfirm runs, and posting defers the callback to a
            // later pass of the UI loop, so the callback sees the dialog already detached.
            dismiss()
            overlayHost.post {
                onConfirm()
            }
        }

        overlayHost.addView(
            binding.root,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
        )
        overlayRoot = binding.root
    }

    fun dismiss() {
        // When nothing is shown, or the view was already detached elsewhere, this only clears the
        // field.
        overlayRoot?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
        }
        overlayRoot = null
    }
}
