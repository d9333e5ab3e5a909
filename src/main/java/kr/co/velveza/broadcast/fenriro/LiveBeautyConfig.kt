/*
 * Builds the effect's config JSON: an object whose "effect" is "LiveBeauty" and whose "beauty"
 * object holds all ten BeautyLook values, unclamped, under their field names.
 */
package kr.co.velveza.broadcast.fenriro

import kr.co.velveza.broadcast.beauty.BeautyLook
import org.json.JSONObject

/**
 * LiveBeauty 효과의 config.json: 뷰티 패널의 슬라이더 값(0..1)을 그대로 담는다.
 */
object LiveBeautyConfig {
    fun json(look: BeautyLook): String {
        val sliders = JSONObject()
            .put("skin", look.skin)
            .put("bright", look.bright)
            .put("foundation", look.foundation)
            .put("eyes", look.eyes)
            .put("face", look.face)
            .put("chin", look.chin)
            .put("vline", look.vline)
            .put("cheeks", look.cheeks)
            .put("eyeBright", look.eyeBright)
            .put("teeth", look.teeth)
        return JSONObject().put("effect", "LiveBeauty").put("beauty", sliders).toString()
    }
}
