/*
 * Runs the login screen. On create it themes the form from locally loaded live config, then
 * re-themes it after a network fetch succeeds. The form stays disabled behind a loading overlay
 * until the update checker calls back into maybeStartLoginFlow, which then restores any saved
 * credentials. attemptLogin validates the input, logs in and fetches the channel bundle on the IO
 * dispatcher, then openBroadcast waits a fixed delay and starts BroadcastActivity.
 * AppUpdateCoordinator gates each step toward the broadcast screen, and loginFlowStarted and
 * navigatingToBroadcast keep those steps from running twice.
 */
package kr.co.velveza.broadcast

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.velveza.broadcast.api.ApiClient
import kr.co.velveza.broadcast.api.ApiResult
import kr.co.velveza.broadcast.databinding.ActivityLoginBinding
import kr.co.velveza.broadcast.remote.LiveAppConfigStore
import kr.co.velveza.broadcast.store.LoginCredentialsStore
import kr.co.velveza.broadcast.update.AppProcessGuard
import kr.co.velveza.broadcast.update.AppUpdateChecker
import kr.co.velveza.broadcast.update.AppUpdateCoordinator
import kr.co.velveza.broadcast.update.AppUpdateInstaller

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding

    /**
     * Not private, unlike the other fields; it holds the shared instance returned by getInstance.
     */
    lateinit var apiClient: ApiClient
    private lateinit var loginCredentialsStore: LoginCredentialsStore
    private var updateChecker: AppUpdateChecker? = null
    /**
     * Set once by maybeStartLoginFlow and checked in onResume, so enabling the form and restoring
     * credentials happens at most once per activity instance.
     */
    private var loginFlowStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        apiClient = ApiClient.getInstance(this)
        loginCredentialsStore = LoginCredentialsStore(this)
        // Draws edge to edge behind transparent bars; the insets listener below puts the padding
        // back.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
            // Bottom padding is the larger of the nav bar and keyboard heights, e.g. a 48px bar
            // and an 800px keyboard give 800px, so the form stays above the keyboard.
            view.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                maxOf(systemBars.bottom, ime.bottom),
            )
            // Scrolls only when the keyboard is up and one of the two text fields has focus.
            if (ime.bottom > 0 && (binding.inputMemberId.hasFocus() || binding.inputPassword.hasFocus())) {
                scrollToShowLoginButton()
            }
            // The insets are returned unconsumed, so child views still receive them.
            windowInsets
        }
        // Forces a first insets pass now that the listener is attached.
        ViewCompat.requestApplyInsets(binding.root)
        binding.txtAppVersion.text = "v${BuildConfig.VERSION_NAME}"
        // Loads cached config first so the form is themed at once; if the fetch below fails, this
        // look stays.
        LiveAppConfigStore.load(this)
        applyRemoteLogin()
        lifecycleScope.launch {
            val live = withContext(Dispatchers.IO) { apiClient.fetchLiveAppConfig() }
            if (live is ApiResult.Success) {
                LiveAppConfigStore.accept(live.data, this@LoginActivity)
                applyRemoteLogin()
            }
        }

        val scrollOnFocus = android.view.View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                scrollToShowLoginButton()
            }
        }
        binding.inputMemberId.setOnFocusChangeListener(scrollOnFocus)
        binding.inputPassword.setOnFocusChangeListener(scrollOnFocus)

        binding.inputPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptLogin()
                true
            } else {
                false
            }
        }

        binding.btnLogin.setOnClickListener { attemptLogin() }
        // Fills the fields before the update check; maybeStartLoginFlow fills them again.
        restoreSavedCredentialsToForm()

        // If the guard restarts the app, the update check and loading overlay below are skipped.
        if (AppProcessGuard.restartIfStale(this)) {
            return
        }
        // The form stays disabled until the checker's callback runs maybeStartLoginFlow.
        setLoginFormEnabled(false)
        showLoginLoading()
        updateChecker = AppUpdateChecker.maybeStart(this) { maybeStartLoginFlow() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current; both branches forward the intent to the checker.
        setIntent(intent)
        if (intent.getBooleanExtra(AppUpdateInstaller.EXTRA_INSTALL_NOW, false)) {
            updateChecker?.onNewIntent(intent)
            return
        }
        updateChecker?.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs the stale-process check again on each resume, and if broadcast is allowed it starts
        // the login flow as a fallback to the checker callback.
        if (AppProcessGuard.restartIfStale(this)) return
        updateChecker?.onResume()
        if (AppUpdateCoordinator.canOpenBroadcast() && !loginFlowStarted) {
            maybeStartLoginFlow()
        }
    }

    override fun onDestroy() {
        updateChecker?.stop()
        updateChecker = null
        super.onDestroy()
    }

    /**
     * Called from the checker callback and from onResume. While broadcast is blocked it hides the
     * overlay but keeps the form disabled, and this can repeat; only the unblocked path sets
     * loginFlowStarted.
     */
    private fun maybeStartLoginFlow() {
        if (isFinishing) return
        if (AppUpdateCoordinator.blockingBroadcast) {
            hideLoginLoading()
            setLoginFormEnabled(false)
            return
        }
        if (loginFlowStarted) return
        loginFlowStarted = true
        hideLoginLoading()
        setLoginFormEnabled(true)
        restoreSavedCredentialsToForm()
    }

    private fun applyRemoteLogin() {
        val login = LiveAppConfigStore.login
        // Every color passes its config value together with a fixed default to
        // LiveAppConfigStore.color.
        binding.loginScroll.setBackgroundColor(LiveAppConfigStore.color(login.bg, Color.parseColor("#0F1722")))
        binding.loginTitle.text = login.title
        binding.loginTitle.setTextColor(LiveAppConfigStore.color(login.titleColor, Color.WHITE))
        binding.loginSubtitle.text = login.subtitle
        binding.loginSubtitle.setTextColor(LiveAppConfigStore.color(login.subtitleColor, Color.parseColor("#94A3B8")))
        binding.inputMemberId.hint = login.idHint
        binding.inputPassword.hint = login.passwordHint
        val inputText = LiveAppConfigStore.color(login.inputText, Color.WHITE)
        binding.inputMemberId.setTextColor(inputText)
        binding.inputPassword.setTextColor(inputText)
        val accent = ColorStateList.valueOf(LiveAppConfigStore.color(login.accent, Color.parseColor("#D82D28")))
        val inputBg = LiveAppConfigStore.color(login.inputBg, Color.parseColor("#48515D"))
        binding.inputIdLayout.setBoxStrokeColorStateList(accent)
        binding.inputPasswordLayout.setBoxStrokeColorStateList(accent)
        // Failures when setting the box background are swallowed, so the button styling below
        // still runs.
        runCatching {
            binding.inputIdLayout.setBoxBackgroundColor(inputBg)
            binding.inputPasswordLayout.setBoxBackgroundColor(inputBg)
        }
        binding.btnLogin.text = login.button
        binding.btnLogin.backgroundTintList = ColorStateList.valueOf(LiveAppConfigStore.color(login.buttonBg, Color.parseColor("#D82D28")))
        binding.btnLogin.setTextColor(LiveAppConfigStore.color(login.buttonText, Color.WHITE))
    }

    private fun restoreSavedCredentialsToForm() {
        // Fills nothing unless the store reports credentials; a missing part becomes an empty
        // string.
        if (!loginCredentialsStore.hasCredentials()) return
        binding.inputMemberId.setText(loginCredentialsStore.getMemberId().orEmpty())
        binding.inputPassword.setText(loginCredentialsStore.getPassword().orEmpty())
    }

    private fun attemptLogin() {
        // Ignored while a navigation is pending; blocked with a message while the update
        // coordinator disallows broadcast.
        if (navigatingToBroadcast) return
        if (!AppUpdateCoordinator.canOpenBroadcast()) {
            showError("앱 업데이트를 먼저 완료해 주세요.")
            return
        }
        // The ID is trimmed but the password is not, so spaces in the password count toward its
        // length.
        val memberId = binding.inputMemberId.text?.toString().orEmpty().trim()
        val password = binding.inputPassword.text?.toString().orEmpty()

        binding.loginError.visibility = android.view.View.GONE
        // IDs in LOGIN_POLICY_EXCEPTIONS skip both length checks; otherwise ID "abc" fails the ID
        // check before the password is looked at.
        val loginPolicyException = isSellerLoginPolicyException(memberId)
        if (memberId.length < 6 && !loginPolicyException) {
            showError("셀러 ID는 6글자 이상입니다.")
            return
        }
        if (password.length < 6 && !loginPolicyException) {
            showError("비밀번호는 6글자 이상입니다.")
            return
        }

        // The error branches re-enable the form; on success it stays disabled while openBroadcast
        // takes over.
        setLoginFormEnabled(false)

        lifecycleScope.launch {
            val loginResult = withContext(Dispatchers.IO) {
                apiClient.login(memberId, password)
            }

            when (loginResult) {
                is ApiResult.Success -> {
                    // Credentials are saved as soon as login succeeds, before the bundle fetch, so
                    // they are restored even if that fetch fails.
                    loginCredentialsStore.save(memberId, password)
                    val bundleResult = withContext(Dispatchers.IO) {
                        apiClient.fetchChannelBundle()
                    }
                    when (bundleResult) {
                        is ApiResult.Success -> openBroadcast()
                        is ApiResult.Error -> {
                            setLoginFormEnabled(true)
                            // A login-required bundle error logs the client out and shows a fixed
                            // message; other errors show the server message.
                            if (bundleResult.loginRequired) {
                                apiClient.logout()
                                showError("로그인 세션이 유지되지 않습니다. 앱을 삭제 후 재설치해 주세요.")
                            } else {
                                showError(bundleResult.message)
                            }
                        }
                    }
                }
                is ApiResult.Error -> {
                    setLoginFormEnabled(true)
                    showError(loginResult.message)
                }
            }
        }
    }

    private fun isSellerLoginPolicyException(memberId: String): Boolean {
        // Trims and lowercases, so "  ADGOD " matches the set entry.
        val id = memberId.trim().lowercase()
        return id in LOGIN_POLICY_EXCEPTIONS
    }

    private fun setLoginFormEnabled(enabled: Boolean) {
        binding.btnLogin.isEnabled = enabled
        binding.inputMemberId.isEnabled = enabled
        binding.inputPassword.isEnabled = enabled
    }

    private fun showLoginLoading() {
        binding.loginLoadingOverlay.visibility = android.view.View.VISIBLE
        // bringToFront draws the overlay above the form fields.
        binding.loginLoadingOverlay.bringToFront()
    }

    private fun hideLoginLoading() {
        binding.loginLoadingOverlay.visibility = android.view.View.GONE
    }

    /** 소프트 키보드가 올라오면 버튼을 화면 위로 밀어 보이게 함 */
    private fun keyboardExtraScrollPx(): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        100f,
        resources.displayMetrics,
    ).toInt()

    private fun scrollToShowLoginButton() {
        // Posted so sizes are read after the pending layout and insets pass.
        binding.root.post {
            val scroll = binding.loginScroll
            val target = binding.btnLogin
            val child = scroll.getChildAt(0)
            // Scroll position that puts the button bottom (plus extra room) inside the visible area
            val buttonInChild = target.bottom - scroll.height + scroll.paddingBottom + keyboardExtraScrollPx()
            // Clamps to the furthest reachable offset; with a child 1800 tall and paddings of 50
            // and 300 that is 1150, so the scroll goes to min(1000, 1150) = 1000.
            val maxScroll = maxOf(
                0,
                child.height - scroll.height + scroll.paddingTop + scroll.paddingBottom,
            )
            // Only scrolls down; if the view is already past the target it stays put.
            if (buttonInChild > scroll.scrollY) {
                scroll.smoothScrollTo(0, minOf(buttonInChild, maxScroll))
            }
        }
    }

    private fun showError(message: String?) {
        // A null message leaves the error view empty but still visible.
        binding.loginError.text = message
        binding.loginError.visibility = android.view.View.VISIBLE
    }

    /**
     * Set before the transition delay and reset on each path that gives up, so repeated logins
     * cannot start two navigations.
     */
    private var navigatingToBroadcast = false

    private fun openBroadcast() {
        if (navigatingToBroadcast) return
        if (!AppUpdateCoordinator.canOpenBroadcast()) {
            navigatingToBroadcast = false
            hideLoginLoading()
            setLoginFormEnabled(false)
            return
        }
        navigatingToBroadcast = true
        setLoginFormEnabled(false)
        showLoginLoading()
        // The overlay shows during the delay, and the coordinator is checked again afterwards
        // because update state may change while waiting; if blocked, the form is re-enabled.
        lifecycleScope.launch {
            delay(LOGIN_TRANSITION_DELAY_MS)
            if (!AppUpdateCoordinator.canOpenBroadcast()) {
                navigatingToBroadcast = false
                hideLoginLoading()
                setLoginFormEnabled(true)
                return@launch
            }
            navigateToBroadcastNow()
        }
    }

    private fun navigateToBroadcastNow() {
        try {
            // CLEAR_TOP plus finish leaves the login screen off the back stack.
            startActivity(
                Intent(this, BroadcastActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                },
            )
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
        } catch (e: Throwable) {
            navigatingToBroadcast = false
            hideLoginLoading()
            setLoginFormEnabled(true)
            apiClient.logout()
            showError("방송 화면을 열 수 없습니다. (${e.message ?: "알 수 없음"})")
        }
    }

    companion object {
        /**
         * Milliseconds the overlay stays up before navigation: 4 seconds.
         */
        private const val LOGIN_TRANSITION_DELAY_MS = 4_000L
        /**
         * Compared against the trimmed, lowercased ID.
         */
        private val LOGIN_POLICY_EXCEPTIONS = setOf("adgod")
    }
}
