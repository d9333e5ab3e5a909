/*
 * Immutable result for one on-air card; stock fields default to unmanaged with zero remaining.
 */
package kr.co.velveza.broadcast.api

data class OnAirCardResult(
    val hasOnAir: Boolean,
    val unchanged: Boolean,
    val dealCode: String,
    val supplierGoodsCode: String,
    val cardHtml: String,
    val stockManaged: Boolean = false,
    val stockRemain: Int = 0
)
