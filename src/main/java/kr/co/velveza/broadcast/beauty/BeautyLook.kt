package kr.co.velveza.broadcast.beauty

/**
 * 방송 뷰티 보정 값. 모든 항목은 0..1 (패널은 0..100 으로 보여 준다).
 * GPU 필터는 skin/bright/foundation 만 쓰고, Fenriro LiveBeauty 는 전 항목을 쓴다.
 */
data class BeautyLook(
    val skin: Float = 0.5f,
    val bright: Float = 0.3f,
    val foundation: Float = 0.3f,
    val eyes: Float = 0f,
    val face: Float = 0f,
    val chin: Float = 0f,
    val vline: Float = 0f,
    val cheeks: Float = 0f,
    val eyeBright: Float = 0f,
    val teeth: Float = 0f,
) {
    /** False when every value is zero, so the effect can be switched off entirely. */
    val enabled: Boolean
        get() = listOf(skin, bright, foundation, eyes, face, chin, vline, cheeks, eyeBright, teeth)
            .any { it > 0f }

    /** Skin smoothing strength for the GPU filter. */
    fun smoothF(): Float = skin.coerceIn(0f, 1f)

    fun brightF(): Float = bright.coerceIn(0f, 1f)

    /** Skin tone (foundation) correction strength. */
    fun toneF(): Float = foundation.coerceIn(0f, 1f)

    companion object {
        /** No correction at all: the GPU filter passes pixels through. */
        val OFF = BeautyLook(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
    }
}
