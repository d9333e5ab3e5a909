/*
 * Holds broadcast encoding and display settings and turns them into an encoder frame size.
 * fromJson builds an instance from an optional JSON object, normalizing orientation and zoom.
 * encodeResolution lowers high resolutions while filters are active, and videoSize maps that
 * result, not the raw resolution, to width and height.
 */
package kr.co.velveza.broadcast.api

import org.json.JSONObject

data class BroadcastQuality(
    val resolution: String = "720p",
    val bitrateKbps: Int = 3500,
    val framerateFps: Int = 24,
    val audioBitrateKbps: Int = 128,
    val audioSampleRateHz: Int = 48000,
    val audioChannels: String = "stereo",
    val screenMode: String = "fill",
    val orientation: String = "portrait",
    val appZoom: Float = 1f,
    val beautyOff: Boolean = false,
    val colorOff: Boolean = false,
    val sharpnessOff: Boolean = false,
    val aiOff: Boolean = false,
) {
    /**
     * Requires both beautyOff and colorOff; sharpnessOff and aiOff play no part here.
     */
    fun allFilterRestrictionsOn(): Boolean = beautyOff && colorOff

    fun filtersEnabled(): Boolean = !allFilterRestrictionsOn()

    /** 필터 사용 시 1080p / 1024x1820 은 720p 로 낮춰 인코딩 */
    fun encodeResolution(): String {
        // With both restrictions on, the configured resolution passes through unchanged, including
        // 1080p.
        if (!filtersEnabled()) return resolution
        return when (resolution) {
            "1080p", "1024x1820" -> "720p"
            else -> resolution
        }
    }

    /** 인코딩 해상도 → (가로, 세로) 픽셀 크기 (portrait/landscape) */
    fun videoSize(portrait: Boolean): Pair<Int, Int> {
        // Example: resolution 1080p with beautyOff false gives encodeResolution 720p, so portrait
        // yields 720 by 1280. Unknown strings fall back to 1080 by 1920.
        return when (encodeResolution()) {
            "1080p" -> if (portrait) 1080 to 1920 else 1920 to 1080
            "1024x1820" -> if (portrait) 1024 to 1820 else 1820 to 1024
            "720p" -> if (portrait) 720 to 1280 else 1280 to 720
            "540p" -> if (portrait) 540 to 960 else 960 to 540
            else -> if (portrait) 1080 to 1920 else 1920 to 1080
        }
    }

    companion object {
        fun fromJson(json: JSONObject?): BroadcastQuality {
            // A null object yields the constructor defaults; absent keys use matching fallbacks.
            if (json == null) return BroadcastQuality()
            return BroadcastQuality(
                resolution = json.optString("resolution", "720p"),
                bitrateKbps = json.optInt("bitrateKbps", 3500),
                framerateFps = json.optInt("framerateFps", 24),
                audioBitrateKbps = json.optInt("audioBitrateKbps", 128),
                audioSampleRateHz = json.optInt("audioSampleRateHz", 48000),
                audioChannels = json.optString("audioChannels", "stereo"),
                screenMode = json.optString("screenMode", "fill"),
                orientation = if (json.optString("orientation", "portrait") == "landscape") "landscape" else "portrait",
                appZoom = json.optDouble("appZoom", 1.0).toFloat().let { if (it > 0f) it else 1f },
                beautyOff = json.optBoolean("beautyOff", false),
                colorOff = json.optBoolean("colorOff", false),
                sharpnessOff = json.optBoolean("sharpnessOff", false),
                aiOff = json.optBoolean("aiOff", false),
            )
        }
    }
}
