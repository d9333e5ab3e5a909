/*
 * Wraps the shop's broadcast HTTP endpoints behind one process-wide client whose OkHttp cookie jar
 * carries the login session into every later request. login clears old state, posts the
 * credentials and marks SessionStore as logged in on success. fetchChannelBundle then stores the
 * reseller name and code in SessionStore, and fetchFlashTimer falls back to that code when none is
 * passed. Each request method sends a JSON-accepting call and parses the body as a JSONObject,
 * with a blank body treated as "{}". Failures become either ApiResult.Error or, for the polling
 * endpoints, a neutral Success value. syncSessionCookiesForWebView copies the jar's cookies into
 * the WebView cookie store, and logout empties both stores.
 */
package kr.co.velveza.broadcast.api

import android.content.Context
import android.net.Uri
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpCookie
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Reachable only through getInstance, so every caller in the process shares the same cookie jar
 * and SessionStore.
 */
class ApiClient private constructor(context: Context) {

    /**
     * Built from the application context so the singleton does not keep an Activity alive.
     */
    val sessionStore: SessionStore = SessionStore(context.applicationContext)
    /**
     * A null store argument gives the default in-memory store, and the policy accepts cookies from
     * any host. This jar is the session source for all requests and for
     * syncSessionCookiesForWebView.
     */
    private val cookieManager = CookieManager(null, CookiePolicy.ACCEPT_ALL)
    /**
     * Timeouts are 20 seconds to connect and 30 seconds each for reads and writes. Each method
     * calls execute(), which runs the request synchronously on the caller's thread.
     */
    private val client =
        OkHttpClient.Builder()
            .cookieJar(JavaNetCookieJar(cookieManager))
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

    suspend fun login(memberId: String, password: String): ApiResult<Unit> {
        // Runs first so that cookies and SessionStore values from a previous account, including
        // WebView cookies, cannot carry over into the new login.
        logout()
        // The member id is trimmed but the password is sent exactly as typed.
        val body =
            FormBody.Builder()
                .add("member_id", memberId.trim())
                .add("member_pwd", password)
                .build()
        val req =
            Request.Builder()
                .url("https://www.live-shop.example/member_login_chk.php")
                .post(body)
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .build()
        return try {
            client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty().ifBlank { "{}" }
                // A blank body was turned into "{}", so optString returns "" and the else branch
                // runs. A body that is not JSON throws here and is handled by the catch.
                val o = JSONObject(text)
                val state = o.optString("state")
                // Only "success" sets isLoggedIn. "pending" and any other state return an Error
                // carrying the server's ErrorMsg or a local fallback message.
                when {
                    state == "success" -> {
                        sessionStore.isLoggedIn = true
                        ApiResult.Success(Unit)
                    }
                    state == "pending" ->
                        ApiResult.Error(o.optString("ErrorMsg", "셀러 심사중입니다."))
                    else ->
                        ApiResult.Error(o.optString("ErrorMsg", "로그인에 실패했습니다."))
                }
            }
        } catch (e: Throwable) {
            // Catches Throwable, so JSON parse errors and I/O failures both become the same
            // network-error text with the exception message appended.
            ApiResult.Error("네트워크 오류: ${e.message ?: "알 수 없음"}")
        }
    }

    /** 채널 미설정 시 `configured: false`, `channel: null` — 오류로 취급하지 않음 */
    suspend fun fetchChannelBundle(): ApiResult<ChannelBundle> {
        val body = FormBody.Builder().add("action", "get").build()
        val req =
            Request.Builder()
                .url("https://www.live-shop.example/broadcast/api/channel_manage.php")
                .post(body)
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .build()
        return try {
            client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty().ifBlank { "{}" }
                val o = JSONObject(text)
                // A missing "ok" counts as false. loginRequired is true when the server sends
                // login_required or the HTTP status is 401.
                if (!o.optBoolean("ok", false)) {
                    ApiResult.Error(
                        o.optString("error", "채널 정보를 불러올 수 없습니다."),
                        loginRequired = o.optBoolean("login_required", false) || res.code == 401,
                    )
                } else {
                    val chJson = o.optJSONObject("channel")
                    // Quality is parsed even when there is no channel, so ChannelBundle always
                    // carries a BroadcastQuality.
                    val bq = BroadcastQuality.fromJson(o.optJSONObject("broadcastQuality"))
                    var channel = ChannelInfo.fromJson(chJson)
                    if (channel != null) {
                        val orientation = bq.orientation
                        // Only these two exact values override the channel's orientation. For
                        // example, "square" or "" leaves the ChannelInfo value unchanged.
                        if (orientation == "portrait" || orientation == "landscape") {
                            channel = channel.copy(orientation = orientation)
                        }
                    }
                    // The server's reseller_name is used when present. If the key is absent, it
                    // falls back to the channel's resellerName, and then to "".
                    val resellerName = o.optString("reseller_name", channel?.resellerName ?: "")
                    sessionStore.resellerName = resellerName
                    // Stored even when null, so a response with no channel clears any earlier code
                    // that fetchFlashTimer would otherwise fall back to.
                    sessionStore.resellerCode = channel?.resellerCode
                    ApiResult.Success(
                        ChannelBundle(
                            configured = o.optBoolean("configured", false),
                            channel = channel,
                            quality = bq,
                            resellerName = resellerName,
                        ),
                    )
                }
            }
        } catch (e: Throwable) {
            ApiResult.Error("네트워크 오류: ${e.message ?: "알 수 없음"}")
        }
    }

    suspend fun fetchStreamStatus(resellerCode: String): ApiResult<StreamStatus> {
        // The reseller code is placed in the query string as given.
        val url = "https://www.live-shop.example/broadcast/api/stream_status.php?code=$resellerCode"
        val req =
            Request.Builder()
                .url(url)
                .get()
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .build()
        return try {
            client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty().ifBlank { "{}" }
                val o = JSONObject(text)
                // Non-ok responses and exceptions alike yield Success with an OFFLINE status and
                // zeroed counters, so callers never receive an Error from this method.
                if (!o.optBoolean("ok", false)) {
                    ApiResult.Success(
                        StreamStatus(
                            state = "OFFLINE",
                            viewerCount = 0,
                            heartCount = 0,
                            health = "",
                            liveSessionId = "",
                        ),
                    )
                } else {
                    ApiResult.Success(StreamStatus.fromJson(o))
                }
            }
        } catch (e: Throwable) {
            ApiResult.Success(
                StreamStatus(
                    state = "OFFLINE",
                    viewerCount = 0,
                    heartCount = 0,
                    health = "",
                    liveSessionId = "",
                ),
            )
        }
    }

    /** 타이머 상태 폴링 (`flash_timer.php`) */
    suspend fun fetchFlashTimer(resellerCode: String? = null): ApiResult<FlashTimerStatus> {
        // A null or blank argument falls back to the code saved by fetchChannelBundle. For
        // example, " " trims to "" and then takes the stored "R1", giving &code=R1. If both are
        // empty, the code parameter is left out.
        val code = resellerCode?.trim().orEmpty()
            .ifBlank { sessionStore.resellerCode.orEmpty() }
        // The millisecond timestamp makes every poll URL unique, so caches along the way cannot
        // serve a stale timer.
        val base = "https://www.live-shop.example/broadcast/api/flash_timer.php?_=${System.currentTimeMillis()}"
        val url = if (code.isNotBlank()) "$base&code=${Uri.encode(code)}" else base
        val req =
            Request.Builder()
                .url(url)
                .get()
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .build()
        return try {
            client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty().ifBlank { "{}" }
                // No "ok" check here: whatever JSON arrives is handed straight to
                // FlashTimerStatus.fromJson.
                ApiResult.Success(FlashTimerStatus.fromJson(JSONObject(text)))
            }
        } catch (e: Throwable) {
            // Any failure reads as an idle timer with remainingMs 0 rather than an Error.
            ApiResult.Success(FlashTimerStatus(status = "idle", remainingMs = 0))
        }
    }

    suspend fun fetchOnAirReport(mode: String): ApiResult<OnAirReport> {
        // Any mode other than exactly "on_air" is sent as "all", so unknown values request the
        // full report.
        val m = if (mode == "on_air") "on_air" else "all"
        val url =
            "https://www.live-shop.example/broadcast/api/on_air_report.php?mode=$m" +
                "&_=${System.currentTimeMillis()}"
        val req =
            Request.Builder()
                .url(url)
                .get()
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .build()
        return try {
            client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty().ifBlank { "{}" }
                ApiResult.Success(OnAirReport.fromJson(JSONObject(text)))
            }
        } catch (e: Throwable) {
            // Unlike the status pollers, a failure here surfaces as an Error with a fixed message
            // and no exception detail.
            ApiResult.Error("매출 정보를 불러오지 못했습니다.")
        }
    }

    /** 방송 카드 조회 (`on_air_card.php?code=`) */
    suspend fun fetchOnAirCard(resellerCode: String, sinceKey: String): ApiResult<OnAirCardResult> {
        var u =
            "https://www.live-shop.example/broadcast/api/on_air_card.php?code=$resellerCode"
        // The since key is appended only when non-blank and is form-encoded as UTF-8, so a space
        // becomes "+".
        if (sinceKey.isNotBlank()) {
            u += "&since=${URLEncoder.encode(sinceKey, "UTF-8")}"
        }
        u += "&_=${System.currentTimeMillis()}"
        val req =
            Request.Builder()
                .url(u)
                .get()
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .build()
        return try {
            client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty().ifBlank { "{}" }
                val o = JSONObject(text)
                // A non-ok response becomes a Success with both flags false and empty codes and
                // HTML. The stock fields keep their constructor defaults.
                if (!o.optBoolean("ok", false)) {
                    ApiResult.Success(
                        OnAirCardResult(false, false, "", "", ""),
                    )
                } else {
                    ApiResult.Success(
                        OnAirCardResult(
                            hasOnAir = o.optBoolean("has_on_air", false),
                            unchanged = o.optBoolean("unchanged", false),
                            dealCode = o.optString("deal_code", ""),
                            supplierGoodsCode = o.optString("supplier_goods_code", ""),
                            cardHtml = o.optString("card_html", ""),
                            stockManaged = o.optBoolean("stock_managed", false),
                            stockRemain = o.optInt("stock_remain", 0),
                        ),
                    )
                }
            }
        } catch (e: Throwable) {
            // Only transport or parse failures reach this branch, and they produce a bare
            // network-error Error.
            ApiResult.Error("네트워크 오류")
        }
    }

    /** 판매자 프롬프트 폴링 (`seller_prompt.php`) */
    suspend fun fetchSellerPrompt(resellerCode: String, sinceId: String): ApiResult<SellerPromptResult> {
        var u =
            "https://www.live-shop.example/broadcast/api/seller_prompt.php?code=$resellerCode"
        // Same encoding rule as fetchOnAirCard. Unlike that method, no cache-busting timestamp is
        // added.
        if (sinceId.isNotBlank()) {
            u += "&since=${URLEncoder.encode(sinceId, "UTF-8")}"
        }
        val req =
            Request.Builder()
                .url(u)
                .get()
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .build()
        return try {
            client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty().ifBlank { "{}" }
                val o = JSONObject(text)
                // A non-ok response becomes an empty Success rather than an Error.
                if (!o.optBoolean("ok", false)) {
                    ApiResult.Success(SellerPromptResult(false, false, "", "", 3500L))
                } else {
                    ApiResult.Success(SellerPromptResult.fromJson(o))
                }
            }
        } catch (e: Throwable) {
            ApiResult.Error("네트워크 오류")
        }
    }

    /** `chat_message_history.php?code=&live_session_id=` */
    suspend fun fetchChatHistory(resellerCode: String, liveSessionId: String): ApiResult<ChatHistoryResult> {
        var u =
            "https://www.live-shop.example/broadcast/api/chat_message_history.php?code=$resellerCode"
        if (liveSessionId.isNotBlank()) {
            u += "&live_session_id=${URLEncoder.encode(liveSessionId, "UTF-8")}"
        }
        val req =
            Request.Builder()
                .url(u)
                .get()
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .build()
        return try {
            client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty().ifBlank { "{}" }
                val o = JSONObject(text)
                if (!o.optBoolean("ok", false)) {
                    ApiResult.Success(ChatHistoryResult(false, emptyList()))
                } else {
                    // A missing "items" array yields an empty list. An element that is not an
                    // object makes getJSONObject throw, and the catch turns that into an Error.
                    val arr = o.optJSONArray("items")
                    val list = mutableListOf<ChatMessageItem>()
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            list.add(ChatMessageItem.fromJson(arr.getJSONObject(i)))
                        }
                    }
                    // stream_live defaults to false when absent.
                    ApiResult.Success(ChatHistoryResult(o.optBoolean("stream_live", false), list))
                }
            }
        } catch (e: Throwable) {
            ApiResult.Error("네트워크 오류")
        }
    }

    suspend fun updateOrientation(resellerCode: String, orientation: String): ApiResult<Unit> {
        // Uses the same channel_manage.php endpoint as fetchChannelBundle and is told apart only
        // by the action field.
        val body =
            FormBody.Builder()
                .add("action", "orientation")
                .add("orientation", orientation)
                .build()
        val req =
            Request.Builder()
                .url("https://www.live-shop.example/broadcast/api/channel_manage.php")
                .post(body)
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .build()
        return try {
            client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty().ifBlank { "{}" }
                val o = JSONObject(text)
                if (o.optBoolean("ok", false)) {
                    ApiResult.Success(Unit)
                } else {
                    ApiResult.Error(o.optString("error", "방향 저장 실패"))
                }
            }
        } catch (e: Throwable) {
            ApiResult.Error("네트워크 오류")
        }
    }

    /** `live_app_config.php` 앱 설정 조회 */
    suspend fun fetchLiveAppConfig(): ApiResult<JSONObject> {
        val req =
            Request.Builder()
                .url("https://www.live-shop.example/broadcast/api/live_app_config.php")
                .get()
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .build()
        return try {
            client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty().ifBlank { "{}" }
                val o = JSONObject(text)
                if (!o.optBoolean("ok", false)) {
                    ApiResult.Error(o.optString("error", "앱 설정을 불러오지 못했습니다."))
                } else {
                    // Returns the whole response object, so callers read the individual config
                    // keys themselves.
                    ApiResult.Success(o)
                }
            }
        } catch (e: Throwable) {
            ApiResult.Error("네트워크 오류: ${e.message ?: "알 수 없음"}")
        }
    }

    fun logout() {
        // Clears the OkHttp jar first, then the local session, then the WebView store, so no later
        // request can reuse the old session cookie.
        cookieManager.cookieStore.removeAll()
        sessionStore.clear()
        // WebView 쪽 쿠키까지 비움
        val webCookieManager = android.webkit.CookieManager.getInstance()
        // With a null callback, removal completes asynchronously; flush then writes the cookie
        // store to persistent storage.
        webCookieManager.removeAllCookies(null)
        webCookieManager.flush()
    }

    /** OkHttp Cookie storage → Android WebView CookieManager (앱 WebView 에서 로그인 세션 공유) */
    fun syncSessionCookiesForWebView() {
        val webCookieManager = android.webkit.CookieManager.getInstance()
        // Makes sure the WebView store accepts cookies before any are written to it.
        webCookieManager.setAcceptCookie(true)
        fun putCookies(u: URI) {
            // Returns the jar's cookies that match the URI; a null result returns early and copies
            // nothing.
            val list = cookieManager.cookieStore.get(u) ?: return
            for (c in list) {
                applyCookieToWebView(webCookieManager, c, u)
            }
        }
        val primary = URI("https://www.live-shop.example")
        putCookies(primary)
        val secondary = URI("https://www.live-shop.example")
        if (secondary != primary) {
            putCookies(secondary)
        }
        // Flushes so the copied cookies are written to persistent storage.
        webCookieManager.flush()
    }

    private fun applyCookieToWebView(webCookieManager: android.webkit.CookieManager, c: HttpCookie, origin: URI) {
        // A null or blank path becomes "/". For example, name sid, value abc, no path, no domain
        // and not secure gives "sid=abc; Path=/".
        val path = c.path?.takeIf { it.isNotBlank() } ?: "/"
        val sb = StringBuilder()
        sb.append(c.name).append('=').append(c.value)
        sb.append("; Path=").append(path)
        // Domain is added only when the cookie has one. Expiry is not copied, so the WebView keeps
        // each copy as a session cookie.
        if (!c.domain.isNullOrBlank()) {
            sb.append("; Domain=").append(c.domain)
        }
        if (c.secure) sb.append("; Secure")
        val header = sb.toString()
        // A URI without a host sets nothing.
        val host = origin.host ?: return
        // The cookie is always set against the https origin of the host, whatever the cookie's own
        // scheme.
        webCookieManager.setCookie("https://$host", header)
    }

    companion object {
        /**
         * Volatile so the first, unlocked read in getInstance sees a fully constructed client.
         */
        @Volatile
        private var instance: ApiClient? = null

        fun getInstance(context: Context): ApiClient {
            val app = context.applicationContext
            // Double-checked locking: the fast path skips the lock, and the second check inside it
            // stops two threads from each building a client. Contexts passed after the first call
            // are ignored.
            return instance ?: synchronized(this) {
                instance ?: ApiClient(app).also { instance = it }
            }
        }
    }
}
