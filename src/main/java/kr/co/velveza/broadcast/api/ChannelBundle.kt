/*
 * Groups setup state, optional channel, quality settings and reseller name together.
 */
package kr.co.velveza.broadcast.api

data class ChannelBundle(
    val configured: Boolean,
    val channel: ChannelInfo?,
    val quality: BroadcastQuality,
    val resellerName: String,
)
