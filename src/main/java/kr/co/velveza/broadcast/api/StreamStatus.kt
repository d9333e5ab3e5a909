package kr.co.velveza.broadcast.api

import org.json.JSONObject

/**
 * 송출 상태 응답.
 *
 * state: "LIVE"이면 라이브 (대소문자 무시). 응답이 없으면 "OFFLINE".
 *
 * health: 응답이 없으면 빈 문자열.
 */
data class StreamStatus(
    val state: String,
    val viewerCount: Int,
    val heartCount: Int,
    val health: String,
    /** 라이브 세션 식별자. 없으면 빈 문자열. */
    val liveSessionId: String = ""
) {
    /**
     * Case is ignored, so "live" counts. Any other state, such as "PAUSED", is not live.
     */
    val isLive: Boolean get() = state.equals("LIVE", ignoreCase = true)

    companion object {
        fun fromJson(json: JSONObject?): StreamStatus {
            // A null response matches the parse fallbacks: OFFLINE, zero counts, empty strings.
            if (json == null) return StreamStatus("OFFLINE", 0, 0, "", "")
            // The keys mix camelCase and snake_case and must match the response exactly.
            return StreamStatus(
                state = json.optString("state", "OFFLINE"),
                viewerCount = json.optInt("viewerCount", 0),
                heartCount = json.optInt("heartCount", 0),
                health = json.optString("health", ""),
                liveSessionId = json.optString("live_session_id", "")
            )
        }
    }
}
