/*
 * Parses an on-air report JSON object into status flags, a session id, a deal row count and nested
 * totals, then decides through hasScope whether the report should be shown.
 */
package kr.co.velveza.broadcast.api

import org.json.JSONArray
import org.json.JSONObject

data class OnAirReport(
    val success: Boolean,
    val hasData: Boolean,
    val hasLiveOnAir: Boolean,
    val liveSessionId: String,
    val dealCount: Int,
    val totals: OnAirReportTotals
) {
    /**
     * 표시 대상인지 여부:
     *   success && (hasData || liveSessionId가 비어있지 않음 || dealCount > 0 || hasLiveOnAir)
     *
     * 행이 하나도 없어도 hasLiveOnAir가 참이면 표시.
     */
    fun hasScope(): Boolean {
        if (!success) return false
        return hasData ||
            liveSessionId.isNotBlank() ||
            dealCount > 0 ||
            hasLiveOnAir
    }

    companion object {
        fun fromJson(json: JSONObject?): OnAirReport {
            // A null object yields a report with success false, so hasScope returns false for it.
            if (json == null) return OnAirReport(false, false, false, "", 0, OnAirReportTotals())
            // deals는 행 수만 셈
            val deals: JSONArray? = json.optJSONArray("deals")
            return OnAirReport(
                success = json.optBoolean("success", false),
                hasData = json.optBoolean("has_data", false),
                hasLiveOnAir = json.optBoolean("has_live_on_air", false),
                liveSessionId = json.optString("live_session_id", ""),
                dealCount = deals?.length() ?: 0,
                totals = OnAirReportTotals.fromJson(json.optJSONObject("totals"))
            )
        }
    }
}
