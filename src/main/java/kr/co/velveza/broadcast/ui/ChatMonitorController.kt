/*
 * Shows a live chat feed as native text rows, while a hidden WebView runs the chat page and sends
 * each line back through a JavaScript bridge. start loads the bundled chat_monitor.html, and when
 * the page finishes loading it injects a config object and calls the page's start hook; a start
 * made while the page is still loaded only re-injects. The page calls onLine and onHistoryDone,
 * which hop to the main thread. Each appended row is deduplicated through seenKeys, trimmed to a
 * cap, and faded near the top. The list either follows the newest row or holds the reader's
 * position and shows a jump button. The started flag gates bridge callbacks, so lines that arrive
 * after stop are dropped.
 */
package kr.co.velveza.broadcast.ui

import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kr.co.velveza.broadcast.api.ApiClient
import org.json.JSONObject

/**
 * IVS Chat 메시지를 네이티브 목록으로 보여준다 (WebView는 SDK 실행용 숨김).
 * CHAT_VISIBLE_LINES 행 높이 고정·스크롤 가능, 위쪽 CHAT_FADE_LINES 줄 페이드.
 */
class ChatMonitorController(
    private val chatOverlay: FrameLayout,
    private val chatScroll: ScrollView,
    private val chatList: LinearLayout,
    private val chatJumpBtn: View,
    private val apiClient: ApiClient,
    private val onJumpBtnLayout: (() -> Unit)? = null,
) {
    companion object {
        private const val CHAT_LINE_TEXT_SP = 12.5f
        private const val CHAT_LINE_GAP_DP = 4
        private const val CHAT_LINE_SPACING_MULT = 1.45f

        /**
         * CHAT_VISIBLE_LINES sets the overlay height in rows, CHAT_FADE_LINES sets the height of
         * the faded band at the top, and CHAT_MAX_VISIBLE is how many rows are kept before the
         * oldest are removed.
         */
        private const val CHAT_VISIBLE_LINES = 10
        private const val CHAT_FADE_LINES = 2
        private const val CHAT_MAX_VISIBLE = 200
    }

    /**
     * Created lazily by ensureWebView and cleared only by destroyWebView; stop keeps it so a later
     * start can reuse it.
     */
    private var webView: WebView? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keys of rows already shown, so a line delivered twice is added once. The set is cleared
     * together with the list, so after a clear the same line can appear again.
     */
    private val seenKeys = LinkedHashSet<String>()
    /**
     * started gates bridge callbacks, pageLoaded decides whether start reloads the HTML or only
     * re-injects, and broadcasting decides whether the jump button may appear.
     */
    private var started = false
    private var pageLoaded = false
    private var broadcasting = false
    private var scrollWatchBound = false
    /**
     * userAtBottom decides whether a new row scrolls the list; pendingNewWhileUp counts rows added
     * while scrolled up, and the jump button is shown only while it is above zero.
     */
    private var userAtBottom = true
    private var pendingNewWhileUp = 0

    /**
     * Indexed by the nickColor hash, so a given name always gets the same color.
     */
    private val nickColors = intArrayOf(
        0xFFFFD76A.toInt(),
        0xFF7DD3FC.toInt(),
        0xFF86EFAC.toInt(),
        0xFFFDA4AF.toInt(),
        0xFFC4B5FD.toInt(),
        0xFFFDE68A.toInt(),
        0xFF93C5FD.toInt(),
        0xFFFCA5A5.toInt(),
        0xFFA7F3D0.toInt(),
        0xFFFBCFE8.toInt(),
    )

    /**
     * Bridge methods are invoked on a background thread, so each one posts to the main handler
     * before it touches any view.
     */
    inner class NativeChatBridge {
        @JavascriptInterface
        fun onLine(json: String) {
            mainHandler.post {
                // Checked when the post runs, so lines queued just before stop are discarded.
                if (!started) return@post
                // runCatching swallows malformed JSON, so one bad line is skipped without
                // crashing. Missing fields default to a message from 게스트 with role guest and empty
                // text, and empty text is then dropped by the append methods.
                runCatching {
                    val line = JSONObject(json)
                    if (line.optString("kind", "message") == "system") {
                        appendSystemLine(line.optString("text", ""))
                    } else {
                        appendMessageLine(
                            line.optString("name", "게스트"),
                            line.optString("role", "guest"),
                            line.optString("text", ""),
                        )
                    }
                }
            }
        }

        @JavascriptInterface
        fun onHistoryDone() {
            mainHandler.post {
                // After the history batch arrives, the list jumps to the end only if the reader
                // was at the bottom; otherwise only the fade is recomputed and the reader's
                // position is kept.
                if (userAtBottom) scrollChatToBottom() else updateChatLineFade()
            }
        }
    }

    /**
     * A blank reseller code makes this a no-op. Otherwise the scroll state is reset and the view
     * is shown before the page is loaded or restarted.
     */
    fun start(resellerCode: String, liveSessionId: String) {
        if (resellerCode.isBlank()) return
        broadcasting = true
        userAtBottom = true
        pendingNewWhileUp = 0
        apiClient.syncSessionCookiesForWebView()
        clearNativeChat()
        chatOverlay.visibility = View.VISIBLE
        chatScroll.visibility = View.VISIBLE
        chatList.visibility = View.VISIBLE
        chatJumpBtn.visibility = View.GONE
        lockChatViewport()
        setupScrollWatch()
        val wv = ensureWebView()
        val cfg = buildConfigJson(resellerCode, liveSessionId)
        // The client is replaced on every start, so onPageFinished injects this call's cfg rather
        // than an earlier one.
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                pageLoaded = true
                injectStart(view, cfg)
            }
        }
        // Set before loading, so lines the page sends while it starts up are accepted.
        started = true
        // stop resets pageLoaded, so every start after a stop reloads the HTML; the re-inject
        // branch runs only when start is called again without a stop in between.
        if (!pageLoaded) {
            val html = chatOverlay.context.assets.open("chat_monitor.html")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            // The base URL becomes the page's origin, so relative URLs and cookies on the page
            // resolve against that site.
            wv.loadDataWithBaseURL(
                "https://www.live-vendor.example/broadcast/studio/",
                html,
                "text/html",
                "UTF-8",
                null,
            )
        } else {
            injectStart(wv, cfg)
        }
    }

    fun stop() {
        if (!started) return
        started = false
        broadcasting = false
        pageLoaded = false
        pendingNewWhileUp = 0
        chatOverlay.visibility = View.GONE
        chatJumpBtn.visibility = View.GONE
        clearNativeChat()
        // The page is unloaded so that its polling ends; its client goes first, so the blank page
        // does not count as the chat page loaded.
        webView?.webViewClient = WebViewClient()
        webView?.loadUrl("about:blank")
    }

    /**
     * After release the WebView is null, so a later start builds a new one; the scroll listeners
     * bound earlier stay in place.
     */
    fun release() {
        stop()
        destroyWebView()
    }

    /**
     * Works only while started. It clears the native rows and asks the page to reset with the new
     * session, but only if the page defines the reset hook.
     */
    fun onLiveSessionChanged(liveSessionId: String, resellerCode: String) {
        if (!started || resellerCode.isBlank()) return
        clearNativeChat()
        pendingNewWhileUp = 0
        val cfg = buildConfigJson(resellerCode, liveSessionId)
        webView?.evaluateJavascript(
            "if(window.__chatMonitorReset){window.__chatMonitorReset($cfg);}",
            null,
        )
    }

    /**
     * The JSON is concatenated into script text, where it reads as an object literal; the reseller
     * code is also URL-encoded inside the token and history query strings.
     */
    private fun buildConfigJson(resellerCode: String, liveSessionId: String) =
        JSONObject()
            .put("apiBase", "https://www.live-vendor.example")
            .put("resellerCode", resellerCode)
            .put("liveSessionId", liveSessionId)
            .put("chatRegion", "ap-northeast-2")
            .put("nativeBridge", true)
            .put(
                "tokenUrl",
                "https://www.live-vendor.example/broadcast/api/chat_token.php?code=" + Uri.encode(resellerCode),
            )
            .put(
                "historyUrl",
                "https://www.live-vendor.example/broadcast/api/chat_message_history.php?code=" +
                    Uri.encode(resellerCode),
            )
            .put(
                "sdkUrl",
                "https://www.live-vendor.example/broadcast/assets/js/amazon-ivs-chat-messaging.min.js",
            )

    private fun injectStart(view: WebView?, cfg: JSONObject) {
        // The config is stored on window first, and the start hook is called only if the page has
        // defined it.
        val script =
            "window.__CHAT_MONITOR__=" + cfg +
                ";if(window.__chatMonitorStart){window.__chatMonitorStart(window.__CHAT_MONITOR__);}"
        view?.evaluateJavascript(script, null)
    }

    fun refreshChatViewport() {
        lockChatViewport()
        // Posted so the fade is computed from the layout produced after the new height is applied.
        chatScroll.post {
            updateChatLineFade()
        }
    }

    /**
     * CHAT_VISIBLE_LINES 행 높이로 고정 + 스크롤 가능.
     */
    private fun lockChatViewport() {
        val totalPx = computeChatScrollHeightPx()
        // The overlay's own padding is added so the scroll area inside it gets exactly the
        // computed height. For example, 400px plus 8px top and 8px bottom padding gives 416px.
        val frameH = totalPx + chatOverlay.paddingTop + chatOverlay.paddingBottom
        // Clipping hides rows that scroll past the padded edges.
        chatOverlay.clipChildren = true
        chatOverlay.clipToPadding = true
        chatScroll.clipToPadding = true
        chatScroll.isVerticalScrollBarEnabled = true
        (chatOverlay.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
            lp.height = frameH
            chatOverlay.layoutParams = lp
        }
        (chatScroll.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT
            chatScroll.layoutParams = lp
        }
    }

    // CHAT_VISIBLE_LINES 행이 들어가는 스크롤 영역 높이(padding 제외)
    private fun computeChatScrollHeightPx(): Int {
        // Example: a 40px line block (its margin included) gives a 400px scroll area for 10 lines.
        return measureChatLineBlockHeightPx() * CHAT_VISIBLE_LINES
    }

    // 한 줄 TextView 실측 높이
    private fun measureChatLineBlockHeightPx(): Int {
        // The probe is never attached to a parent. It uses the same text size, spacing and shadow
        // as real rows, so its height matches one row.
        val probe = TextView(chatList.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).also { it.bottomMargin = dp(CHAT_LINE_GAP_DP) }
            textSize = CHAT_LINE_TEXT_SP
            setLineSpacing(0f, CHAT_LINE_SPACING_MULT)
            includeFontPadding = false
            setShadowLayer(3f, 0f, 1f, Color.parseColor("#CC000000"))
            text = "가"
        }
        // Width is at least 320px; with one character the measured height is a single line, and
        // the bottom margin every chat line has is added to it.
        val w = chatList.resources.displayMetrics.widthPixels.coerceAtLeast(320)
        probe.measure(
            View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        return probe.measuredHeight + dp(CHAT_LINE_GAP_DP)
    }

    /**
     * Returns true when there is no content, or when the content fits the viewport within 2dp.
     * Otherwise it checks the remaining distance: content 1000px, view 400px and scrollY 590 leave
     * 10px, which counts as near if 20dp is at least 10px.
     */
    private fun isNearBottom(): Boolean {
        val child = chatScroll.getChildAt(0) ?: return true
        if (child.height <= chatScroll.height + dp(2)) return true
        val dist = child.height - chatScroll.scrollY - chatScroll.height
        return dist <= dp(20)
    }

    private fun setupScrollWatch() {
        // The guard keeps repeated starts from binding the listeners again.
        if (scrollWatchBound) return
        scrollWatchBound = true
        // Every scroll recomputes the fade and the at-bottom state; reaching the bottom clears the
        // unseen count and hides the button.
        chatScroll.setOnScrollChangeListener { _, _, _, _, _ ->
            updateChatLineFade()
            userAtBottom = isNearBottom()
            if (userAtBottom) {
                pendingNewWhileUp = 0
                chatJumpBtn.visibility = View.GONE
            } else if (pendingNewWhileUp > 0) {
                chatScroll.post { showJumpBtn() }
            }
        }
        chatJumpBtn.setOnClickListener {
            userAtBottom = true
            pendingNewWhileUp = 0
            scrollChatToBottom()
            chatJumpBtn.visibility = View.GONE
        }
        chatJumpBtn.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) v.performClick()
            true
        }
    }

    private fun showJumpBtn() {
        // Re-checked here because the call is posted and the state may have changed since.
        // Bringing the button to the front keeps it above the rows and the WebView added later.
        if (broadcasting && pendingNewWhileUp > 0) {
            chatJumpBtn.visibility = View.VISIBLE
            chatOverlay.bringChildToFront(chatJumpBtn)
            chatJumpBtn.bringToFront()
            onJumpBtnLayout?.invoke()
        } else {
            chatJumpBtn.visibility = View.GONE
        }
    }

    private fun clearNativeChat() {
        // Clearing the keys together with the rows lets previously shown lines be displayed again
        // after a reset or session change.
        seenKeys.clear()
        chatList.removeAllViews()
    }

    private fun scrollChatToBottom() {
        // Posted so fullScroll runs after the newly added row has been laid out.
        chatScroll.post {
            chatScroll.fullScroll(View.FOCUS_DOWN)
            updateChatLineFade()
        }
    }

    /** 위쪽 CHAT_FADE_LINES 줄(픽셀 구간)만 페이드, 나머지는 불투명 */
    private fun updateChatLineFade() {
        // Example: with 40px row blocks the band is 80px. A row entirely above the top gets alpha
        // 0, a row starting below the band gets 1, and a row whose bottom is at 60px gets 60/80 =
        // 0.75.
        val fadeZonePx = measureChatLineBlockHeightPx() * CHAT_FADE_LINES
        if (fadeZonePx <= 0) return
        val scrollTop = chatScroll.scrollY
        for (i in 0 until chatList.childCount) {
            val child = chatList.getChildAt(i)
            val top = child.top - scrollTop
            val bottom = child.bottom - scrollTop
            child.alpha = when {
                bottom <= 0 -> 0f
                top >= fadeZonePx -> 1f
                else -> (bottom.toFloat() / fadeZonePx).coerceIn(0f, 1f)
            }
        }
    }

    /** 새 줄 추가 시 스크롤 위치 유지용 — 하단에서 남은 거리 (px) */
    private fun captureScrollAnchorFromBottom(): Int? {
        // Null means the list should follow new rows; otherwise the value is the reader's distance
        // from the bottom.
        if (isNearBottom()) return null
        val child = chatScroll.getChildAt(0) ?: return null
        return child.height - chatScroll.scrollY - chatScroll.height
    }

    private fun restoreScrollAnchorFromBottom(anchorFromBottom: Int) {
        chatScroll.post {
            val child = chatScroll.getChildAt(0) ?: return@post
            // Posted so child.height already includes the new row. Example: content 1000px, view
            // 400px and anchor 200 give scrollY 400; the result is clamped at 0.
            val target = (child.height - chatScroll.height - anchorFromBottom).coerceAtLeast(0)
            chatScroll.scrollY = target
            updateChatLineFade()
        }
    }

    private fun appendSystemLine(text: String) {
        if (text.isBlank()) return
        // The "sys:" prefix gives a system line a different key from a message with the same text.
        val dedupeKey = "sys:$text"
        if (!seenKeys.add(dedupeKey)) return
        // Captured before the row is added, so it records the position the reader had.
        val anchor = captureScrollAnchorFromBottom()
        val tv = TextView(chatList.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).also { it.bottomMargin = dp(CHAT_LINE_GAP_DP) }
            textSize = CHAT_LINE_TEXT_SP
            setLineSpacing(0f, CHAT_LINE_SPACING_MULT)
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
            alpha = 0.92f
            setShadowLayer(3f, 0f, 1f, Color.parseColor("#CC000000"))
            this.text = text
        }
        chatList.addView(tv)
        trimChatList()
        updateChatLineFade()
        notifyAppended(anchor)
    }

    private fun appendMessageLine(name: String, role: String, text: String) {
        if (text.isBlank()) return
        // Keyed on the raw name and text, so the same name sending the same text again is shown
        // only once.
        val dedupeKey = "$name|${text}"
        if (!seenKeys.add(dedupeKey)) return
        val anchor = captureScrollAnchorFromBottom()
        val tv = TextView(chatList.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).also { it.bottomMargin = dp(CHAT_LINE_GAP_DP) }
            textSize = CHAT_LINE_TEXT_SP
            setLineSpacing(0f, CHAT_LINE_SPACING_MULT)
            setTextColor(Color.WHITE)
            setShadowLayer(3f, 0f, 1f, Color.parseColor("#CC000000"))
        }
        val line = SpannableStringBuilder()
        // Host lines start with a star. The color and bold spans cover the display name plus its
        // trailing space, while the message text keeps the white base color.
        if (role == "host") line.append("★ ")
        val displayName = name.ifBlank { "게스트" }
        val nameStart = line.length
        line.append(displayName)
        line.append(" ")
        line.setSpan(
            ForegroundColorSpan(nickColor(displayName)),
            nameStart,
            line.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        line.setSpan(
            StyleSpan(Typeface.BOLD),
            nameStart,
            line.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        line.append(text)
        tv.text = line
        // For host and admin, the whole row is bold, not only the name.
        if (role == "host" || role == "admin") tv.setTypeface(tv.typeface, Typeface.BOLD)
        chatList.addView(tv)
        trimChatList()
        updateChatLineFade()
        notifyAppended(anchor)
    }

    private fun notifyAppended(scrollAnchor: Int? = null) {
        // A non-null anchor means the reader is scrolled up: the position is kept, the unseen
        // count grows and the jump button is offered. Otherwise the list follows to the newest
        // row.
        if (scrollAnchor != null) {
            userAtBottom = false
            pendingNewWhileUp++
            restoreScrollAnchorFromBottom(scrollAnchor)
            chatScroll.post { showJumpBtn() }
            return
        }
        userAtBottom = true
        scrollChatToBottom()
        pendingNewWhileUp = 0
        chatJumpBtn.visibility = View.GONE
    }

    private fun trimChatList() {
        // Removes the oldest rows first. Their keys stay in seenKeys, so a trimmed line that
        // arrives again is not shown.
        while (chatList.childCount > CHAT_MAX_VISIBLE) {
            chatList.removeViewAt(0)
        }
    }

    private fun nickColor(name: String): Int {
        var h = 0
        // (h shl 5) - h is h * 31, and Int overflow wraps around. Example: "A" gives 65, 65 % 10 =
        // 5, the sixth color; "AB" gives 65*31+66 = 2081, which picks index 1.
        for (ch in name) h = (h shl 5) - h + ch.code
        return nickColors[kotlin.math.abs(h) % nickColors.size]
    }

    /**
     * The converted value is truncated toward zero by toInt.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            chatList.resources.displayMetrics,
        ).toInt()

    private fun ensureWebView(): WebView {
        // Reuses the existing view. A new one is fully transparent, 1×1 px, and neither clickable
        // nor focusable, so it only hosts the page's script.
        webView?.let { return it }
        val wv = WebView(chatOverlay.context).apply {
            setBackgroundColor(0)
            alpha = 0f
            isClickable = false
            isFocusable = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        wv.settings.safeBrowsingEnabled = false
        // The page calls onLine and onHistoryDone through the object registered under this name.
        wv.addJavascriptInterface(NativeChatBridge(), "AndroidChatBridge")
        chatOverlay.addView(
            wv,
            FrameLayout.LayoutParams(1, 1, Gravity.TOP or Gravity.START),
        )
        webView = wv
        return wv
    }

    private fun destroyWebView() {
        webView?.let { wv ->
            chatOverlay.removeView(wv)
            wv.destroy()
        }
        webView = null
    }
}
