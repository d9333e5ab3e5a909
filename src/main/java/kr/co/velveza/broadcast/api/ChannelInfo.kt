/*
 * Holds a channel's ingest and playback settings parsed from a JSON object, and derives the RTMPS
 * publish URL from them. fromJson returns null unless both channel_arn and ingest_endpoint are
 * non-blank. It gives every other string field an empty default and narrows orientation to exactly
 * "portrait" or "landscape".
 */
package kr.co.velveza.broadcast.api

import org.json.JSONObject

data class ChannelInfo(
    val resellerCode: String,
    val resellerName: String,
    val ingestEndpoint: String,
    val ingestHost: String,
    val streamKey: String,
    val playbackUrl: String,
    val orientation: String,
    val chatOverlayOn: Boolean = false,
    val productOverlayOn: Boolean = false,
) {
    val isPortrait: Boolean get() = orientation == "portrait"

    /** RTMPS publish URL, taken from the ingest endpoint or built from the ingest host. */
    val rtmpsUrl: String
        get() {
            val ep = ingestEndpoint.trim()
            // An endpoint that already carries an rtmp or rtmps scheme, in any letter case, is
            // returned trimmed and unchanged.
            if (ep.startsWith("rtmps://", ignoreCase = true) ||
                ep.startsWith("rtmp://", ignoreCase = true)
            ) {
                return ep
            }
            // Without an ingest host, the endpoint's host is used; it may be a bare host name.
            val host = ingestHost.ifBlank {
                Regex("""^(?:rtmps?://)?([^/:]+)""", RegexOption.IGNORE_CASE).find(ep)?.groupValues?.getOrNull(1).orEmpty()
            }
            // Callers get an empty string, not a malformed URL, when no host can be found.
            if (host.isBlank()) return ""
            return "rtmps://$host:443/app/"
        }

    companion object {
        fun fromJson(json: JSONObject?): ChannelInfo? {
            if (json == null) return null
            // channel_arn is only checked for presence and is not kept on the result.
            val arn = json.optString("channel_arn", "")
            val ingest = json.optString("ingest_endpoint", "")
            if (arn.isBlank() || ingest.isBlank()) return null
            return ChannelInfo(
                resellerCode = json.optString("reseller_code", ""),
                resellerName = json.optString("reseller_name", ""),
                ingestEndpoint = ingest,
                ingestHost = json.optString("ingest_host", ""),
                streamKey = json.optString("stream_key_value", ""),
                playbackUrl = json.optString("playback_url", ""),
                orientation = if (json.optString("orientation", "portrait") == "landscape") {
                    "landscape"
                } else {
                    "portrait"
                },
                chatOverlayOn = json.optBoolean("chat_overlay_on", false),
                productOverlayOn = json.optBoolean("product_overlay_on", false),
            )
        }
    }
}
