/*
 * Drives the chat and product-card overlays laid over the broadcast surface, following broadcast
 * and session changes reported by the caller. configure stores the feature flags;
 * onBroadcastingChanged(true) then starts the chat monitor and a coroutine loop that fetches the
 * on-air card on the IO dispatcher every few seconds. Each fetch either hides the card, refreshes
 * only its stock figure, or reloads a lazily created WebView with the wrapped card HTML. Stock
 * values wait in pendingStockRemain until the page is marked ready and are then pushed in by
 * script. Every visibility change ends in updateOverlayMargins, which restacks chat above the card
 * and fires onLayoutChanged.
 */
package kr.co.velveza.broadcast.ui

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.velveza.broadcast.api.ApiClient
import kr.co.velveza.broadcast.api.ApiResult
import kr.co.velveza.broadcast.api.OnAirCardResult
import kr.co.velveza.broadcast.databinding.BroadcastOverlayBinding

/**
 * Owns chat/product overlays on the studio surface.
 * Seller prompt UI is managed by a separate controller.
 */
class StudioOverlayController(
    private val binding: BroadcastOverlayBinding,
    private val apiClient: ApiClient,
    private val scope: LifecycleCoroutineScope,
) {
    companion object {
        /**
         * Delay between fetches after the first forced fetch of each polling run.
         */
        private const val PRODUCT_POLL_MS = 4_000L
        /**
         * Added to the bottom margin only when the card is visible while not broadcasting,
         * offsetting the negated navigation-bar inset.
         */
        private const val PRODUCT_LIFT_PX = 5
        /** 상품 카드가 보일 때 채팅 하단 여백에 더하는 여분 (px) */
        private const val CHAT_PRODUCT_EXTRA_PX = 10
        /** 채팅 하단과 상품 카드 사이 간격 (px) */
        private const val CHAT_PRODUCT_GAP_PX = 5
    }

    /**
     * Checked by the polling loop on every pass and by pollProductOnce, so clearing it stops
     * fetches even before the job is cancelled.
     */
    private var broadcasting = false
    /**
     * A blank code blocks both the chat monitor start and every product fetch.
     */
    private var resellerCode = ""
    private var chatEnabled = false
    private var productEnabled = false
    /**
     * Only one loop runs at a time: starting a new one cancels this job first.
     */
    private var productPollJob: Job? = null
    /**
     * Invoked at the end of every margin recalculation, so the host can react to the overlays
     * moving.
     */
    var onLayoutChanged: (() -> Unit)? = null
    /**
     * Holds "dealCode|supplierGoodsCode" of the loaded card and is sent with non-forced fetches;
     * for deal D1 and goods G7 it is "D1|G7". It is cleared whenever no card is on air or the
     * overlays are hidden, so the next card is always loaded in full.
     */
    private var sinceKey = ""
    /**
     * The monitor owns the chat views; its layout callback re-places the jump button.
     */
    private val chatMonitor = ChatMonitorController(
        chatOverlay = binding.chatOverlay,
        chatScroll = binding.chatScroll,
        chatList = binding.chatList,
        chatJumpBtn = binding.chatJumpBtn,
        apiClient = apiClient,
        onJumpBtnLayout = { updateJumpBtnLayout() },
    )
    /**
     * This class only forwards configure, broadcast, session and release events to the seller
     * prompt overlay.
     */
    private val sellerPromptOverlay = SellerPromptOverlayController(
        bubbleWrap = binding.sellerPromptBubbleWrap,
        bubbleView = binding.sellerPromptBubble,
        apiClient = apiClient,
        scope = scope,
    )

    /**
     * A blank value means no session is known yet; it is reset when the broadcast ends.
     */
    private var liveSessionId = ""

    /**
     * Created on the first card that has HTML and reused for later cards; only release destroys
     * it.
     */
    private var productWebView: WebView? = null
    /**
     * Set by onPageFinished or by the 450 ms fallback, and reset on every new load, so stock
     * pushes queue until the page exists.
     */
    private var productWebViewReady = false
    /** WebView 준비 전에 온 재고 변동 — 준비 후 1회 반영 */
    private var pendingStockRemain: Int? = null
    /**
     * The value most recently pushed into the page, used to skip identical scripts; null lets the
     * next value through.
     */
    private var lastAppliedStockRemain: Int? = null
    private var productVisible = false

    val isProductVisible: Boolean get() = productVisible

    /**
     * Must run before onBroadcastingChanged(true), which reads these flags. It also hides the chat
     * views until a broadcast starts.
     */
    fun configure(resellerCode: String, chatEnabled: Boolean, productEnabled: Boolean) {
        this.resellerCode = resellerCode
        this.chatEnabled = chatEnabled
        this.productEnabled = productEnabled
        sellerPromptOverlay.configure(resellerCode)
        setupChatUi()
    }

    /**
     * Going off air clears the session, stops polling and chat, and hides everything; margins are
     * then recomputed so chat returns to the dp(8) base. Going live shows chat only if it is
     * enabled and starts product polling only if that is enabled.
     */
    fun onBroadcastingChanged(live: Boolean) {
        broadcasting = live
        sellerPromptOverlay.onBroadcastingChanged(live)
        if (!live) {
            liveSessionId = ""
            stopPolling()
            chatMonitor.stop()
            hideOverlays()
            updateOverlayMargins()
            return
        }
        binding.chatOverlay.visibility = if (chatEnabled) View.VISIBLE else View.GONE
        binding.chatJumpBtn.visibility = View.GONE
        if (chatEnabled && resellerCode.isNotBlank()) {
            // Chat starts with a blank session id; the real id arrives later through
            // onLiveSessionChanged.
            chatMonitor.start(resellerCode, liveSessionId = "")
        }
        // Cleared so the loop's first fetch and any later reload start from no known card.
        sinceKey = ""
        if (productEnabled) startProductPolling()
        updateOverlayMargins()
    }

    /**
     * Repeated ids are ignored. The seller prompt is told only when one known session replaces
     * another, not when the first session follows a blank one. Chat is told only while live with
     * chat enabled.
     */
    fun onLiveSessionChanged(sessionId: String) {
        if (sessionId == liveSessionId) return
        val hadSession = liveSessionId.isNotBlank()
        liveSessionId = sessionId
        if (hadSession) {
            sellerPromptOverlay.onLiveSessionChanged()
        }
        if (broadcasting && chatEnabled) {
            chatMonitor.onLiveSessionChanged(sessionId, resellerCode)
        }
    }

    /**
     * Polling is cancelled before the WebView is destroyed, so a poll cannot resume and load into
     * a destroyed view.
     */
    fun release() {
        stopPolling()
        chatMonitor.release()
        sellerPromptOverlay.release()
        destroyProductWebView()
    }

    /**
     * The views stay hidden until onBroadcastingChanged(true) sets chat visibility from
     * chatEnabled.
     */
    private fun setupChatUi() {
        binding.chatOverlay.visibility = View.GONE
        binding.chatJumpBtn.visibility = View.GONE
    }

    /**
     * Returns the existing view if there is one. Otherwise it builds a transparent, scrollbar-free
     * WebView with JavaScript on and caching off, and adds it to fill productOverlayHost. Any
     * exception during construction returns null, and the caller skips that card.
     */
    private fun setupProductWebView(): WebView? {
        productWebView?.let { return it }
        return try {
            val wv = WebView(binding.root.context).apply {
                setBackgroundColor(0)
                isHorizontalScrollBarEnabled = false
                isVerticalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = false
                    cacheMode = WebSettings.LOAD_NO_CACHE
                }
                webViewClient = object : WebViewClient() {
                    // Page completion marks the view ready, which flushes any queued stock value.
                    override fun onPageFinished(view: WebView, url: String?) {
                        markProductWebViewReady()
                    }
                }
            }
            binding.productOverlayHost.addView(
                wv,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
            productWebView = wv
            wv
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Detaches the view before destroying it, then resets readiness and stock tracking so a later
     * WebView starts from a clean state.
     */
    private fun destroyProductWebView() {
        productWebView?.let {
            binding.productOverlayHost.removeView(it)
            it.destroy()
        }
        productWebView = null
        productWebViewReady = false
        pendingStockRemain = null
        lastAppliedStockRemain = null
    }

    /**
     * Hides the overlays but keeps the WebView for reuse. Readiness and stock tracking are reset,
     * so later stock values queue until the next page load.
     */
    private fun hideOverlays() {
        binding.chatOverlay.visibility = View.GONE
        binding.chatJumpBtn.visibility = View.GONE
        binding.productOverlayHost.visibility = View.GONE
        productVisible = false
        sinceKey = ""
        productWebViewReady = false
        pendingStockRemain = null
        lastAppliedStockRemain = null
    }

    /**
     * The first fetch is forced with a blank key. The loop then sleeps and fetches until the job
     * is cancelled or broadcasting is false at the loop check.
     */
    private fun startProductPolling() {
        if (!productEnabled) return
        productPollJob?.cancel()
        productPollJob = scope.launch {
            pollProductOnce(force = true)
            while (isActive && broadcasting) {
                delay(PRODUCT_POLL_MS)
                pollProductOnce(force = false)
            }
        }
    }

    private fun stopPolling() {
        productPollJob?.cancel()
        productPollJob = null
    }

    /**
     * Fetches on the IO dispatcher and resumes on the scope's dispatcher to touch views. A
     * non-success result leaves the current card untouched until the next tick.
     */
    private suspend fun pollProductOnce(force: Boolean) {
        if (!broadcasting || !productEnabled || resellerCode.isBlank()) return
        val result = withContext(Dispatchers.IO) {
            apiClient.fetchOnAirCard(resellerCode, sinceKey = if (force) "" else sinceKey)
        }
        if (result !is ApiResult.Success) return
        val card: OnAirCardResult = result.data
        // No card on air: hide the host and forget the key so the next card loads in full.
        if (!card.hasOnAir) {
            productVisible = false
            binding.productOverlayHost.visibility = View.GONE
            sinceKey = ""
            updateOverlayMargins()
            return
        }
        val key = "${card.dealCode}|${card.supplierGoodsCode}"
        // The stock-only path needs the server's unchanged flag, a known key and a visible card.
        // If the card was hidden or the key is blank, the code falls through to a full reload even
        // when the server reports no change.
        if (card.unchanged && sinceKey.isNotBlank() && productVisible) {
            if (card.stockManaged) updateStockInWebView(card.stockRemain)
            binding.productOverlayHost.visibility = View.VISIBLE
            updateOverlayMargins()
            return
        }
        // Blank HTML leaves whatever is already shown, including productVisible.
        if (card.cardHtml.isBlank()) return
        // If the WebView cannot be created, sinceKey stays unchanged and the next tick tries
        // again.
        val wv = setupProductWebView() ?: return
        sinceKey = key
        productVisible = true
        // Readiness and stock tracking are reset before loading, so the stock value for this card
        // waits for the new page.
        productWebViewReady = false
        pendingStockRemain = if (card.stockManaged) card.stockRemain else null
        lastAppliedStockRemain = null
        // Loads the wrapped card as HTML text with a fixed base URL, so relative references inside
        // the fragment resolve against it.
        wv.loadDataWithBaseURL(
            "https://www.store.example/",
            wrapProductHtml(card.cardHtml),
            "text/html",
            "UTF-8",
            null,
        )
        // Fallback: if onPageFinished has not fired within 450 ms, the view is marked ready anyway
        // and the queued stock is pushed.
        wv.postDelayed({ markProductWebViewReadyIfNeeded() }, 450L)
        binding.productOverlayHost.visibility = View.VISIBLE
        // Because readiness was just reset, this only queues the value, clamped at 0.
        if (card.stockManaged) updateStockInWebView(card.stockRemain)
        updateOverlayMargins()
    }

    /** 아직 준비 처리되지 않은 경우에만 준비 처리 */
    private fun markProductWebViewReadyIfNeeded() {
        if (productWebViewReady) return
        markProductWebViewReady()
    }

    /**
     * Both branches flush the pending value. A second call, such as onPageFinished after the
     * fallback, finds pending already null after the first push, so the script is not run twice.
     */
    private fun markProductWebViewReady() {
        if (productWebViewReady) {
            pendingStockRemain?.let { updateStockInWebView(it) }
            return
        }
        productWebViewReady = true
        pendingStockRemain?.let { updateStockInWebView(it) }
    }

    /**
     * Negative stock is clamped to 0. Before the page is ready only the latest value is kept;
     * after that, a value equal to the last push is dropped. For example, −3 becomes 0 and is
     * marked low; 7 is not low; sending 7 twice runs the script once.
     */
    private fun updateStockInWebView(stockRemain: Int) {
        val wv = productWebView ?: return
        val remain = stockRemain.coerceAtLeast(0)
        if (!productWebViewReady) {
            pendingStockRemain = remain
            return
        }
        if (lastAppliedStockRemain == remain) return
        lastAppliedStockRemain = remain
        pendingStockRemain = null
        val lowJs = if (remain <= 5) "true" else "false"
        // Writes the count to the first product item, then stops unless that item is marked
        // stock-managed. It updates the live badge with ko-KR number formatting, pulses it for 700
        // ms only when the count drops, and toggles the low and sold-out classes. It adds the
        // stamp to the thumbnail at 0 and removes it when stock returns.
        val js = """
            (function(remain, low){
              var item = document.querySelector('li.idx-product-item');
              if(!item) return;
              var prev = parseInt(item.getAttribute('data-stock-remain'), 10);
              if(isNaN(prev)) prev = remain;
              item.setAttribute('data-stock-remain', String(remain));
              if((item.getAttribute('data-stock-managed') || 'n') !== 'y') return;
              var el = document.querySelector('.idx-stock-remain-live[data-stock-key]');
              if(!el) return;
              var elPrev = parseInt(el.getAttribute('data-remain'), 10);
              if(isNaN(elPrev)) elPrev = prev;
              el.setAttribute('data-remain', String(remain));
              el.classList.toggle('is-low', low);
              var qtyEl = el.querySelector('.idx-stock-badge-qty');
              if(qtyEl) qtyEl.textContent = remain.toLocaleString('ko-KR');
              if(remain < elPrev) {
                el.classList.add('is-updated');
                setTimeout(function(){
                  if(el) el.classList.remove('is-updated');
                }, 700);
              }
              item.classList.toggle('is-sold-out', remain <= 0);
              var thumbWrap = item.querySelector('.idx-hotdeal-thumb-wrap');
              if(!thumbWrap) return;
              var stamp = thumbWrap.querySelector('.idx-stock-soldout-stamp');
              if(remain <= 0 && !stamp) {
                stamp = document.createElement('span');
                stamp.className = 'idx-stock-soldout-stamp';
                stamp.setAttribute('aria-hidden', 'true');
                stamp.textContent = '품절';
                thumbWrap.insertBefore(stamp, thumbWrap.firstChild);
              } else if(remain > 0 && stamp && stamp.parentNode) {
                stamp.parentNode.removeChild(stamp);
              }
            })($remain, $lowJs);
        """.trimIndent()
        // Queued on the view's message queue rather than run inline, so the script runs on the
        // view's thread after pending view work.
        wv.post { wv.evaluateJavascript(js, null) }
    }

    /**
     * Chat sits above the card when the card is visible: dp(109) plus CHAT_PRODUCT_EXTRA_PX and
     * CHAT_PRODUCT_GAP_PX added as they stand. At density 2.0 that is 218 + 10 + 5 = 233 px;
     * otherwise it is dp(8), which is 16 px.
     */
    private fun updateOverlayMargins() {
        val productBottomPx = if (productVisible) {
            dp(109) + CHAT_PRODUCT_EXTRA_PX + CHAT_PRODUCT_GAP_PX
        } else {
            dp(8)
        }

        // 채팅: 하단부터 위로 (상품 카드 위에 + CHAT_PRODUCT_GAP_PX)
        (binding.chatOverlay.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            lp.gravity = Gravity.START or Gravity.BOTTOM
            lp.bottomMargin = productBottomPx
            lp.leftMargin = 0
            lp.rightMargin = 0
            binding.chatOverlay.layoutParams = lp
        }

        // 상품: 하단 기준. 비라이브 중엔 내비게이션 바 인셋만큼 내림.
        (binding.productOverlayHost.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            lp.gravity = Gravity.START or Gravity.BOTTOM
            lp.leftMargin = dp(8)
            lp.rightMargin = dp(8)
            // The navigation-bar inset is looked up only when not broadcasting; on air it is 0.
            val nav = if (broadcasting) 0 else navigationBarInsetPx()
            if (productVisible) {
                // On air the card sits dp(8) up. Off air it is pulled down by the inset plus
                // PRODUCT_LIFT_PX; with a 48 px inset the margin is −48 + 5 = −43.
                lp.bottomMargin = if (broadcasting) {
                    dp(8)
                } else {
                    -nav + PRODUCT_LIFT_PX
                }
                binding.productOverlayHost.translationY = 0f
            } else {
                lp.bottomMargin = dp(8)
                binding.productOverlayHost.translationY = 0f
            }
            binding.productOverlayHost.layoutParams = lp
        }
        // Chat margins have changed, so the jump button and chat viewport are re-placed before the
        // host is notified.
        updateJumpBtnLayout()
        chatMonitor.refreshChatViewport()
        onLayoutChanged?.invoke()
    }

    /** ▼ 버튼은 채팅 목록 바로 아래·중앙 (채팅 박스 기준) */
    private fun updateJumpBtnLayout() {
        (binding.chatJumpBtn.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            lp.bottomMargin = dp(8)
            lp.leftMargin = 0
            lp.rightMargin = 0
            binding.chatJumpBtn.layoutParams = lp
        }
        // Only a visible button is raised, so it draws above the chat list inside chatOverlay.
        if (binding.chatJumpBtn.visibility == View.VISIBLE) {
            binding.chatOverlay.bringChildToFront(binding.chatJumpBtn)
            binding.chatJumpBtn.bringToFront()
        }
    }

    /**
     * Public entry point for the same recalculation that internal state changes trigger, including
     * the onLayoutChanged callback.
     */
    fun refreshLayout() {
        updateOverlayMargins()
    }

    /**
     * A positive bottom padding on overlayRoot is taken as the inset. Otherwise the root window's
     * navigation-bar inset is used, or 0 when no insets are available.
     */
    private fun navigationBarInsetPx(): Int {
        if (binding.overlayRoot.paddingBottom > 0) return binding.overlayRoot.paddingBottom
        return ViewCompat.getRootWindowInsets(binding.overlayRoot)
            ?.getInsets(WindowInsetsCompat.Type.navigationBars())
            ?.bottom
            ?: 0
    }

    /**
     * Converts dp to px and truncates; at density 2.75, dp(8) = 22.0 px, which becomes 22.
     */
    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value.toFloat(),
        binding.root.resources.displayMetrics,
    ).toInt()

    /**
     * Places the fragment inside a ul on a transparent, non-scrolling page whose card is fixed at
     * 96 px. The stylesheet hides h2, h3, the quantity control and the detail button. It also
     * styles the classes and stamp element that the stock script toggles.
     */
    private fun wrapProductHtml(cardHtml: String): String = """
            <!DOCTYPE html>
            <html><head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1">
            <style>
            * { box-sizing: border-box; margin: 0; padding: 0; }
            body { background: transparent; overflow: hidden; font-family: sans-serif; color: #333; }
            ul { list-style: none; padding: 0; margin: 0; }
            li.idx-product-item {
              display: block; width: 100%; height: 96px; max-height: 96px;
              background: rgba(255,255,255,.96); border-radius: 10px; overflow: hidden;
              box-shadow: 0 4px 16px rgba(0,0,0,.28); border: 1px solid #ececec;
            }
            li.idx-product-item .idx-card-body { display: flex; align-items: stretch; height: 100%; padding: 4px 0; min-width: 0; }
            li.idx-product-item .idx-hotdeal-thumb-wrap { position: relative; flex: 0 0 auto; width: 88px; max-width: 88px; max-height: 88px; aspect-ratio: 1 / 1; margin-left: 4px; border-radius: 6px; overflow: hidden; background: #f6f6f6; }
            li.idx-product-item .idx-hotdeal-thumb { display: block; width: 100%; height: 100%; object-fit: cover; border-radius: 6px; }
            li.idx-product-item .idx-hotdeal-thumb-wrap .idx-stock-soldout-stamp { position: absolute; left: 50%; top: 50%; transform: translate(-50%, -50%) rotate(-12deg); display: inline-flex; align-items: center; justify-content: center; min-width: 56px; min-height: 56px; padding: 4px 8px; border-radius: 50%; background: radial-gradient(circle at 35% 30%, rgba(255,92,92,.96) 0%, rgba(198,24,24,.94) 58%, rgba(130,10,10,.9) 100%); border: 2px solid rgba(255,245,245,.88); color: #fff; font-size: 14px; font-weight: 900; line-height: 1; z-index: 18; pointer-events: none; }
            li.idx-product-item .idx-hotdeal-thumb-wrap .idx-event-time-badge { position: absolute; left: 6px; top: 6px; display: inline-flex; align-items: center; min-height: 18px; padding: 2px 5px; border-radius: 999px; background: rgba(16,18,28,.92); color: #ffb34d; font-size: 8px; font-weight: 800; z-index: 4; white-space: nowrap; }
            li.idx-product-item .block { flex: 1; min-width: 0; height: 100%; padding: 5px 8px 4px 6px; display: flex; flex-direction: column; justify-content: flex-start; min-height: 0; }
            li.idx-product-item .block .txt { flex: 0 1 auto; min-height: 0; overflow: hidden; letter-spacing: -0.03em; }
            li.idx-product-item .block h3 { display: none; }
            li.idx-product-item .block h1 { font-size: 12px; line-height: 1.3; font-weight: 700; color: #333; margin: 0; padding-right: 3px; display: -webkit-box; -webkit-line-clamp: 2; -webkit-box-orient: vertical; overflow: hidden; text-overflow: ellipsis; white-space: normal; word-break: break-word; }
            li.idx-product-item .block .idx-event-name-badge { display: inline-block; max-width: 58px; margin-right: 4px; padding: 2px 5px; border-radius: 10px; background: #e67f00; color: #fff; font-size: 7px; font-weight: bold; vertical-align: middle; white-space: nowrap; overflow: hidden; text-overflow: ellipsis; }
            li.idx-product-item .block .idx-card-action { margin-top: auto; display: flex; align-items: flex-end; gap: 5px; flex-shrink: 0; min-height: 0; }
            li.idx-product-item .block .idx-card-action-rows { flex: 1; min-width: 0; display: flex; flex-direction: column; justify-content: flex-end; }
            li.idx-product-item .block .idx-stock-badge-wrap { flex: 0 0 auto; display: flex; align-items: flex-end; }
            li.idx-product-item .block .idx-stock-badge { display: flex; flex-direction: column; align-items: center; justify-content: center; gap: 4px; min-width: 34px; padding: 3px 4px; border-radius: 7px; background: transparent; border: 1px solid #d0d4da; text-align: center; line-height: 1.12; align-self: flex-end; }
            li.idx-product-item .block .idx-stock-badge .idx-stock-badge-label { font-size: 8px; color: #5a6d8a; font-weight: 700; }
            li.idx-product-item .block .idx-stock-badge .idx-stock-badge-qty { font-size: 13px; color: #1a5fb4; font-weight: 900; line-height: 1.1; }
            li.idx-product-item .block .idx-stock-badge.is-low .idx-stock-badge-qty { color: #d82d28; }
            li.idx-product-item .block .idx-stock-badge.is-updated .idx-stock-badge-qty { animation: idxStockRemainPulse .65s ease; }
            li.idx-product-item.is-sold-out { opacity: .82; }
            @keyframes idxStockRemainPulse { 0%,100%{transform:scale(1);} 45%{transform:scale(1.14);} }
            li.idx-product-item .block .price { margin-top: 0; padding-top: 0; display: flex; align-items: center; justify-content: flex-end; gap: 4px; position: relative; }
            li.idx-product-item .block .price .price-right { display: inline-flex; align-items: center; justify-content: flex-end; gap: 0; flex: 0 1 auto; min-width: 0; margin-left: auto; }
            li.idx-product-item .block .price .price-right .price-lines, li.idx-product-item .block .price .price-lines { flex: 0 1 auto; min-width: 0; text-align: right; }
            li.idx-product-item .block .price_s { display: inline-flex; align-items: baseline; flex-wrap: nowrap; gap: 0; font-size: 14px; font-weight: bold; color: #d82d28; line-height: 1.2; margin-top: 0; text-align: right; white-space: nowrap; }
            li.idx-product-item .block .price_s .discount-badge { display: inline-flex; align-items: center; justify-content: center; min-width: 32px; height: 18px; margin-right: 4px; padding: 0 4px; background: #d5002d; color: #fff; font-size: 10px; font-weight: bold; border-radius: 5px; flex-shrink: 0; vertical-align: middle; }
            li.idx-product-item .block .price_s .price_label, li.idx-product-item .block .price_s .price_unit { font-size: 9px; }
            li.idx-product-item .block .price .idx-on-air-price-badge { display: inline-flex; align-items: center; justify-content: center; min-width: 32px; height: 18px; margin-right: 4px; padding: 0 4px; background: #d5002d; color: #fff; font-size: 10px; font-weight: bold; border-radius: 5px; flex-shrink: 0; white-space: nowrap; }
            li.idx-product-item .block .price .idx-event-remain-price-layer { display: none !important; }
            li.idx-product-item .block h2, li.idx-product-item .idx-qty-control, li.idx-product-item .idx-detail-button { display: none !important; }
            </style>
            </head><body>
            <ul class="bc-studio-product-card">$cardHtml</ul>
            </body></html>
        """.trimIndent()
}
