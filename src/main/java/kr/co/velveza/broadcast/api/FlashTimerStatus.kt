/*
 * Reads a flash timer's status and remaining milliseconds from the "timer" object of a JSON
 * response. If the response or that object is missing, it returns "idle" with zero time.
 */
package kr.co.velveza.broadcast.api

import org.json.JSONObject

data class FlashTimerStatus(
    val status: String,
    val remainingMs: Long,
) {
    companion object {
        fun fromJson(json: JSONObject?): FlashTimerStatus {
            if (json == null) return FlashTimerStatus("idle", 0L)
            val timer = json.optJSONObject("timer") ?: return FlashTimerStatus("idle", 0L)
            // Missing fields inside the timer object default individually, to "idle" and 0.
            return FlashTimerStatus(
                status = timer.optString("status", "idle"),
                remainingMs = timer.optLong("remaining_ms", 0L),
            )
        }
    }
}
