/*
 * Holds remotely supplied login screen text and colors, filter button and panel placement,
 * broadcast control labels and a token in process-wide mutable state, starting from built-in
 * defaults. A JSON payload passed to the public accept merges into that state field by field, and
 * the full merged result is written to private SharedPreferences. load replays that stored
 * snapshot once per process without writing it back. Colors stay as strings until color validates
 * and parses them, and label falls back to a string resource when remote text is blank.
 */
package kr.co.velveza.broadcast.remote

import android.content.Context
import android.graphics.Color
import org.json.JSONObject

/**
 * 원격 앱 설정을 보관하고 SharedPreferences에 저장한다.
 */
object LiveAppConfigStore {
    private const val PREFS = "story09_live_app_config"
    private const val KEY_JSON = "json"
    /**
     * Becomes true on the first load or on any accept, so a second load, or a load after an
     * accept, leaves the in-memory values untouched.
     */
    private var loaded = false

    /**
     * Empty until a payload contains this key, and kept across later payloads that omit it.
     */
    var fenriroToken: String = ""
        private set

    var login = Login(
        title = "SAMPLECAST 라이브 방송",
        subtitle = "SAMPLECAST 셀러 계정으로 로그인하세요.",
        idHint = "셀러 ID",
        passwordHint = "비밀번호",
        button = "로그인",
        bg = "#0F1722",
        titleColor = "#FFFFFF",
        subtitleColor = "#94A3B8",
        inputBg = "#48515D",
        inputText = "#FFFFFF",
        buttonBg = "#D82D28",
        buttonText = "#FFFFFF",
        accent = "#D82D28",
    )

    var filter = Filter(
        buttonLiftPx = 280,
        buttonEndPx = 24,
        panelLiftPx = 220,
        panelHeightPx = 400,
        title = "필터",
    )

    var copy = Copy(
        broadcastStart = "방송시작",
        broadcastStop = "방송종료",
        cameraSwitch = "카메라",
        cameraSwitching = "전환중",
        micOn = "마이크",
        micOff = "음소거",
        statusWaiting = "대기 중",
        statusLive = "ON AIR",
    )

    fun load(context: Context) {
        if (loaded) return
        // Set before reading, so a missing or unparsable stored snapshot is not retried later in
        // the process and the defaults simply remain.
        loaded = true
        val text = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_JSON, null) ?: return
        // Parse or merge errors are swallowed. persist is false because the stored text is already
        // what would be written.
        runCatching { accept(JSONObject(text), context, persist = false) }
    }

    /**
     * Merges a fresh payload and then saves the resulting full state.
     */
    fun accept(json: JSONObject, context: Context) {
        accept(json, context, persist = true)
    }

    /**
     * Each section is optional, so an absent or non-object section leaves that group as it was.
     * Inside a section, each absent key keeps its current value rather than reverting to the
     * built-in default.
     */
    private fun accept(json: JSONObject, context: Context, persist: Boolean) {
        loaded = true
        json.optJSONObject("login")?.let { item ->
            login = login.copy(
                title = item.optString("title", login.title),
                subtitle = item.optString("subtitle", login.subtitle),
                idHint = item.optString("idHint", login.idHint),
                passwordHint = item.optString("passwordHint", login.passwordHint),
                button = item.optString("button", login.button),
                bg = item.optString("bg", login.bg),
                titleColor = item.optString("titleColor", login.titleColor),
                subtitleColor = item.optString("subtitleColor", login.subtitleColor),
                inputBg = item.optString("inputBg", login.inputBg),
                inputText = item.optString("inputText", login.inputText),
                buttonBg = item.optString("buttonBg", login.buttonBg),
                buttonText = item.optString("buttonText", login.buttonText),
                accent = item.optString("accent", login.accent),
            )
        }
        // Pixel values are clamped after the fallback is applied: panelHeightPx 50 becomes 80, and
        // buttonLiftPx 3000 becomes 2400. Only the panel height has a nonzero floor.
        json.optJSONObject("filter")?.let { item ->
            filter = Filter(
                buttonLiftPx = item.optInt("buttonLiftPx", filter.buttonLiftPx).coerceIn(0, 2_400),
                buttonEndPx = item.optInt("buttonEndPx", filter.buttonEndPx).coerceIn(0, 2_400),
                panelLiftPx = item.optInt("panelLiftPx", filter.panelLiftPx).coerceIn(0, 2_400),
                panelHeightPx = item.optInt("panelHeightPx", filter.panelHeightPx).coerceIn(80, 2_400),
                title = item.optString("title", filter.title),
            )
        }
        json.optJSONObject("copy")?.let { item ->
            copy = copy.copy(
                broadcastStart = item.optString("broadcastStart", copy.broadcastStart),
                broadcastStop = item.optString("broadcastStop", copy.broadcastStop),
                cameraSwitch = item.optString("cameraSwitch", copy.cameraSwitch),
                cameraSwitching = item.optString("cameraSwitching", copy.cameraSwitching),
                micOn = item.optString("micOn", copy.micOn),
                micOff = item.optString("micOff", copy.micOff),
                statusWaiting = item.optString("statusWaiting", copy.statusWaiting),
                statusLive = item.optString("statusLive", copy.statusLive),
            )
        }
        // Checked with has so that a payload without the key does not reset the token to empty.
        if (json.has("fenriroToken")) {
            fenriroToken = json.optString("fenriroToken", "")
        }
        // The snapshot holds the merged state, not the incoming JSON, so the stored copy always
        // has all four keys and reloading it restores every field.
        if (persist) {
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_JSON, snapshot().toString())
                .apply()
        }
    }

    /**
     * Uses the same keys that accept reads, so a saved snapshot round-trips through it unchanged.
     */
    private fun snapshot(): JSONObject {
        val current = login
        val loginJson = JSONObject()
            .put("title", current.title)
            .put("subtitle", current.subtitle)
            .put("idHint", current.idHint)
            .put("passwordHint", current.passwordHint)
            .put("button", current.button)
            .put("bg", current.bg)
            .put("titleColor", current.titleColor)
            .put("subtitleColor", current.subtitleColor)
            .put("inputBg", current.inputBg)
            .put("inputText", current.inputText)
            .put("buttonBg", current.buttonBg)
            .put("buttonText", current.buttonText)
            .put("accent", current.accent)
        val currentFilter = filter
        val filterJson = JSONObject()
            .put("buttonLiftPx", currentFilter.buttonLiftPx)
            .put("buttonEndPx", currentFilter.buttonEndPx)
            .put("panelLiftPx", currentFilter.panelLiftPx)
            .put("panelHeightPx", currentFilter.panelHeightPx)
            .put("title", currentFilter.title)
        val currentCopy = copy
        val copyJson = JSONObject()
            .put("broadcastStart", currentCopy.broadcastStart)
            .put("broadcastStop", currentCopy.broadcastStop)
            .put("cameraSwitch", currentCopy.cameraSwitch)
            .put("cameraSwitching", currentCopy.cameraSwitching)
            .put("micOn", currentCopy.micOn)
            .put("micOff", currentCopy.micOff)
            .put("statusWaiting", currentCopy.statusWaiting)
            .put("statusLive", currentCopy.statusLive)
        return JSONObject()
            .put("login", loginJson)
            .put("filter", filterJson)
            .put("copy", copyJson)
            .put("fenriroToken", fenriroToken)
    }

    /**
     * Whitespace-only remote text counts as empty. Otherwise the trimmed text is returned, so "
     * 시작 " becomes "시작".
     */
    fun label(context: Context, fallbackRes: Int, remote: String): String {
        val text = remote.trim()
        return if (text.isEmpty()) context.getString(fallbackRes) else text
    }

    fun color(raw: String, fallback: Int): Int {
        val value = raw.trim()
        // Only the six-digit #RRGGBB form passes, so "#FFF" and the eight-digit alpha form return
        // the fallback even though parseColor could read them. Input is trimmed first, so "
        // #d82d28 " is accepted.
        if (!Regex("^#[0-9A-Fa-f]{6}$").matches(value)) return fallback
        // runCatching is a second guard. A value that matched the pattern parses to a fully opaque
        // color.
        return runCatching { Color.parseColor(value) }.getOrDefault(fallback)
    }

    /**
     * Colors are kept as raw strings here, and callers turn them into ints with color.
     */
    data class Login(
        val title: String,
        val subtitle: String,
        val idHint: String,
        val passwordHint: String,
        val button: String,
        val bg: String,
        val titleColor: String,
        val subtitleColor: String,
        val inputBg: String,
        val inputText: String,
        val buttonBg: String,
        val buttonText: String,
        val accent: String,
    )

    /**
     * Every field in this class is rebuilt on each payload that has a filter section, with the
     * pixel values already clamped by accept.
     */
    data class Filter(
        val buttonLiftPx: Int,
        val buttonEndPx: Int,
        val panelLiftPx: Int,
        val panelHeightPx: Int,
        val title: String,
    )

    data class Copy(
        val broadcastStart: String,
        val broadcastStop: String,
        val cameraSwitch: String,
        val cameraSwitching: String,
        val micOn: String,
        val micOff: String,
        val statusWaiting: String,
        val statusLive: String,
    )
}
