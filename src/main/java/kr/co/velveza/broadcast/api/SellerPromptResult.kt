/*
 * Maps one seller prompt JSON object to a value in which missing flags read false and missing
 * strings read empty.
 */
package kr.co.velveza.broadcast.api

import org.json.JSONObject

/**
 * 판매자 프롬프트 1건.
 *
 * has_prompt = false면 표시할 게 없음.
 * duration_ms가 없으면 3500ms.
 */
data class SellerPromptResult(
    val hasPrompt: Boolean,
    val unchanged: Boolean,
    val promptId: String,
    val text: String,
    val durationMs: Long
) {
    companion object {
        /**
         * Unlike the other fromJson parsers here, this one takes a non-null object, so callers
         * must check for null before calling.
         */
        fun fromJson(json: JSONObject): SellerPromptResult = SellerPromptResult(
            hasPrompt = json.optBoolean("has_prompt", false),
            unchanged = json.optBoolean("unchanged", false),
            promptId = json.optString("prompt_id", ""),
            text = json.optString("text", ""),
            durationMs = json.optLong("duration_ms", 3500L)
        )
    }
}
