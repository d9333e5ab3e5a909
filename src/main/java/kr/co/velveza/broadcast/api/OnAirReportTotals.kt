/*
 * Reads the exposure, select, pay and sales_amount counters from a totals JSON object, where a
 * null object or any missing key becomes zero.
 */
package kr.co.velveza.broadcast.api

import org.json.JSONObject

data class OnAirReportTotals(
    val exposure: Int = 0,
    val select: Int = 0,
    val pay: Int = 0,
    val salesAmount: Int = 0
) {
    companion object {
        fun fromJson(json: JSONObject?): OnAirReportTotals {
            if (json == null) return OnAirReportTotals()
            return OnAirReportTotals(
                exposure = json.optInt("exposure", 0),
                select = json.optInt("select", 0),
                pay = json.optInt("pay", 0),
                salesAmount = json.optInt("sales_amount", 0)
            )
        }
    }
}
