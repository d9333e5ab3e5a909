/*
 * Runs one update screen through download, install-permission grant and package-installer launch,
 * keeping the current step in `phase`. Every path that moves the flow sets phase, status text,
 * button layout and step highlight together: installer callbacks, button clicks, the progress poll
 * and resume checks. onCreate reads the target version and APK URL from extras and closes at once
 * if the running app already has that version. Otherwise it registers the installer callback and
 * picks a start: ready when a finished file exists, a delayed skip when no URL was given, or idle.
 * A main-thread poll follows the download every 500 ms, onResume re-checks after the permission
 * screen, and onDestroy stops the poll and detaches the installer.
 */
package kr.co.velveza.broadcast

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import kr.co.velveza.broadcast.databinding.ActivityUpdateBinding
import kr.co.velveza.broadcast.update.AppProcessGuard
import kr.co.velveza.broadcast.update.AppUpdateCoordinator
import kr.co.velveza.broadcast.update.AppUpdateInstaller
import kr.co.velveza.broadcast.update.UpdateInstallState

/**
 * 업데이트 안내 전용 화면.
 * 다운로드 → 설치 권한 → 패키지 설치를 한 화면에서 이어서 안내합니다.
 */
class UpdateActivity : AppCompatActivity() {

    /**
     * Extra keys read back in onCreate; createIntent fills all five, and EXTRA_RESUME_INSTALL
     * defaults to false there.
     */
    companion object {
        const val EXTRA_VERSION_CODE = "update_version_code"
        const val EXTRA_VERSION_NAME = "update_version_name"
        const val EXTRA_APK_URL = "update_apk_url"
        const val EXTRA_FORCE = "update_force"
        const val EXTRA_RESUME_INSTALL = "update_resume_install"

        /**
         * Private preferences file and key where markDownloaded stores the version code of a
         * finished download and clearDownloadMark removes it.
         */
        private const val PREFS = "story09_live_update_ui"
        private const val KEY_DOWNLOAD_CODE = "download_code"

        /**
         * With FLAG_ACTIVITY_SINGLE_TOP, launching again while this screen is already on top
         * delivers the intent to onNewIntent instead of stacking a second copy.
         */
        fun createIntent(
            context: Context,
            versionCode: Int,
            versionName: String,
            apkUrl: String,
            forceUpdate: Boolean,
            resumeInstall: Boolean = false,
        ): Intent = Intent(context, UpdateActivity::class.java).apply {
            putExtra(EXTRA_VERSION_CODE, versionCode)
            putExtra(EXTRA_VERSION_NAME, versionName)
            putExtra(EXTRA_APK_URL, apkUrl)
            putExtra(EXTRA_FORCE, forceUpdate)
            putExtra(EXTRA_RESUME_INSTALL, resumeInstall)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
    }

    /**
     * refreshButtons maps each phase to a button layout and onPrimaryClick maps each to an action,
     * so a new value needs a branch in both `when` blocks.
     */
    private enum class Phase {
        IDLE,
        DOWNLOADING,
        NEED_PERMISSION,
        READY,
        INSTALLER_OPENED,
    }

    private lateinit var binding: ActivityUpdateBinding
    private lateinit var installer: AppUpdateInstaller

    /**
     * Filled from the extras in onCreate. A versionCode of 0 turns off the already-installed check
     * and makes markDownloaded write nothing.
     */
    private var versionCode: Int = 0
    private var versionName: String = ""
    private var apkUrl: String = ""
    private var forceUpdate: Boolean = false
    private var phase = Phase.IDLE

    /**
     * Bound to the main looper, so the poll, the delayed install and the delayed skip all run on
     * the UI thread and may touch views.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Counts poll runs since the last startProgressPoll, which resets it to 0.
     */
    private var pollTicks = 0
    /**
     * Each run redraws the bar from the installer's progress. Example: 3,000,000 of 12,000,000
     * bytes gives 300,000,000 / 12,000,000 = 25, shown as "25%". Multiplying by 100 before
     * dividing keeps the Long math from truncating to 0. A total of 0 or less shows an
     * indeterminate bar.
     */
    private val progressPoll = object : Runnable {
        override fun run() {
            // Once the screen is finishing, the run returns without reposting, which ends the
            // chain.
            if (isFinishing) return
            pollTicks++
            val progress = installer.queryDownloadProgress()
            if (progress != null) {
                binding.progressUpdate.visibility = View.VISIBLE
                binding.txtUpdateProgress.visibility = View.VISIBLE
                if (progress.totalBytes > 0L) {
                    val percent = (progress.bytes * 100L / progress.totalBytes).toInt().coerceIn(0, 100)
                    binding.progressUpdate.isIndeterminate = false
                    binding.progressUpdate.progress = percent
                    binding.txtUpdateProgress.text = "$percent% 받는 중…"
                } else {
                    binding.progressUpdate.isIndeterminate = true
                    binding.txtUpdateProgress.text = "파일 받는 중…"
                }
            }
            // Completion is checked before rescheduling, so a finished file stops the poll and
            // goes straight to auto-install.
            if (installer.isDownloadReady()) {
                markDownloaded(versionCode)
                enterReadyPhase(autoInstall = true)
                return
            }
            // 500ms 간격으로 최대 600회까지 진행 상황을 확인합니다.
            if (installer.isDownloadInProgress() && pollTicks < 600) {
                mainHandler.postDelayed(this, 500)
            } else if (pollTicks >= 600) {
                setStatus(getString(R.string.update_status_failed))
                phase = Phase.IDLE
                refreshButtons()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        window.statusBarColor = Color.parseColor("#D82D28")
        window.navigationBarColor = Color.parseColor("#F4F6FA")
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = 0
        binding = ActivityUpdateBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Missing extras fall back to 0, empty strings and false.
        versionCode = intent.getIntExtra(EXTRA_VERSION_CODE, 0)
        versionName = intent.getStringExtra(EXTRA_VERSION_NAME).orEmpty()
        apkUrl = intent.getStringExtra(EXTRA_APK_URL).orEmpty()
        forceUpdate = intent.getBooleanExtra(EXTRA_FORCE, false)
        val resumeInstall = intent.getBooleanExtra(EXTRA_RESUME_INSTALL, false)

        // A true result ends onCreate before the installer exists, which is why onResume and
        // onDestroy check whether it is initialized.
        if (AppProcessGuard.restartIfStale(this)) return

        installer = AppUpdateInstaller(this)
        installer.setExpectedVersionCode(versionCode)

        // Example: a target of 42 with an effective code of 42 discards the downloaded file, tells
        // the coordinator no update is needed and closes the screen.
        if (versionCode > 0 && AppProcessGuard.effectiveVersionCode(this) >= versionCode) {
            installer.discardIfAlreadyInstalled()
            AppUpdateCoordinator.markNoUpdateNeeded()
            finish()
            return
        }

        binding.txtUpdateVersion.text = if (versionName.isNotBlank()) {
            "현재 v${BuildConfig.VERSION_NAME}  →  새 버전 v$versionName"
        } else {
            "현재 v${BuildConfig.VERSION_NAME}  →  새 버전으로 업데이트"
        }

        // Maps installer states onto phases. On Failed, phase stays READY if a complete file is
        // still present, so the user can retry the install without downloading again.
        installer.attach { state ->
            when (state) {
                is UpdateInstallState.Downloading -> {
                    phase = Phase.DOWNLOADING
                    setStatus(getString(R.string.update_status_downloading))
                    refreshButtons()
                    startProgressPoll()
                }
                is UpdateInstallState.NeedPermission -> {
                    phase = Phase.NEED_PERMISSION
                    setStatus(getString(R.string.update_status_need_perm))
                    refreshButtons()
                    highlightStep(2)
                }
                is UpdateInstallState.Ready -> {
                    enterReadyPhase(autoInstall = false)
                }
                is UpdateInstallState.InstallerOpened -> {
                    phase = Phase.INSTALLER_OPENED
                    setStatus(getString(R.string.update_status_installing))
                    refreshButtons()
                    highlightStep(3)
                }
                is UpdateInstallState.Failed -> {
                    setStatus(state.message)
                    phase = if (installer.isDownloadReady()) Phase.READY else Phase.IDLE
                    refreshButtons()
                }
            }
        }

        binding.btnUpdatePrimary.setOnClickListener { onPrimaryClick() }
        // In NEED_PERMISSION this button reads as install (set in refreshButtons), so it tries the
        // install. In the other phases where it shows, such as DOWNLOADING or READY without
        // permission, it asks for the install permission.
        binding.btnUpdateSecondary.setOnClickListener {
            when (phase) {
                Phase.NEED_PERMISSION -> tryInstall()
                else -> {
                    installer.ensureInstallPermission()
                    phase = Phase.NEED_PERMISSION
                    setStatus(getString(R.string.update_status_need_perm))
                    refreshButtons()
                    highlightStep(2)
                }
            }
        }
        binding.btnUpdateRedownload.setOnClickListener { redownload() }
        binding.btnUpdateSkip.setOnClickListener { skipUpdate() }

        // During a forced update, back only shows a toast and the screen stays; otherwise back
        // acts like the skip button.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (forceUpdate) {
                    Toast.makeText(
                        this@UpdateActivity,
                        "업데이트를 마친 뒤 방송할 수 있습니다.",
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    skipUpdate()
                }
            }
        })

        // Asks for the notification permission only on API 33 and above, and only when it is not
        // yet granted.
        requestNotifPermissionIfNeeded()

        // Order matters: a resume request with a finished file installs automatically, while a
        // finished file alone waits for a tap.
        if (resumeInstall && installer.isDownloadReady()) {
            markDownloaded(versionCode)
            enterReadyPhase(autoInstall = true)
            return
        }
        if (installer.isDownloadReady()) {
            markDownloaded(versionCode)
            enterReadyPhase(autoInstall = false)
            return
        }
        // With no URL the update stops being forced and blocking is cleared, and the screen closes
        // after 600 ms so the message can be read first.
        if (apkUrl.isBlank()) {
            forceUpdate = false
            AppUpdateCoordinator.clearBlockingAfterSkip()
            setStatus("설치 정보를 다시 확인합니다. 앱을 다시 실행해 주세요.")
            phase = Phase.IDLE
            refreshButtons()
            mainHandler.postDelayed({ skipUpdate() }, 600)
            return
        }
        // A fresh start with no finished file removes any stored download mark before showing the
        // idle state.
        clearDownloadMark()
        phase = Phase.IDLE
        setStatus(getString(R.string.update_status_idle))
        refreshButtons()
        highlightStep(1)
    }

    override fun onResume() {
        super.onResume()
        if (AppProcessGuard.restartIfStale(this)) return
        // Repeats the onCreate version check, so returning after a successful install closes the
        // screen. If the installer was never created, the update preferences are cleared directly
        // instead.
        if (versionCode > 0 && AppProcessGuard.effectiveVersionCode(this) >= versionCode) {
            if (::installer.isInitialized) installer.discardIfAlreadyInstalled()
            else AppProcessGuard.clearUpdatePrefs(this)
            AppUpdateCoordinator.markNoUpdateNeeded()
            finish()
            return
        }
        installer.onActivityResume(intent)
        // Only these phases are re-checked on resume, which covers coming back from the
        // install-permission screen; IDLE and INSTALLER_OPENED are left as they were. A file that
        // was already READY keeps waiting for the install tap.
        if (phase == Phase.NEED_PERMISSION || phase == Phase.READY || phase == Phase.DOWNLOADING) {
            if (installer.isDownloadReady() && installer.hasInstallPermission()) {
                // Auto-install runs unless the phase was already READY. Example: coming back in
                // NEED_PERMISSION with permission now granted starts the installer 400 ms later.
                enterReadyPhase(autoInstall = phase != Phase.READY)
                return
            }
            if (installer.isDownloadReady() && !installer.hasInstallPermission()) {
                phase = Phase.NEED_PERMISSION
                setStatus(getString(R.string.update_status_need_perm))
                refreshButtons()
                highlightStep(2)
                return
            }
            // If the file is neither ready nor still downloading, nothing changes and the earlier
            // status stays on screen.
            if (installer.isDownloadInProgress()) {
                phase = Phase.DOWNLOADING
                setStatus(getString(R.string.update_status_downloading))
                refreshButtons()
                startProgressPoll()
            }
        }
    }

    /**
     * setIntent makes later onResume calls hand this new intent to installer.onActivityResume.
     * EXTRA_INSTALL_NOW is removed after use so the same intent cannot trigger a second install.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra(AppUpdateInstaller.EXTRA_INSTALL_NOW, false)) {
            intent.removeExtra(AppUpdateInstaller.EXTRA_INSTALL_NOW)
            enterReadyPhase(autoInstall = true)
        }
        installer.onNewIntent(intent)
    }

    override fun onDestroy() {
        // The poll is removed before the installer is detached, so no queued run can query it
        // afterwards.
        mainHandler.removeCallbacks(progressPoll)
        if (::installer.isInitialized) installer.detach()
        super.onDestroy()
    }

    /**
     * Clears the forced flag and the coordinator's blocking before finishing, so back or skip
     * never leaves the update gate in place.
     */
    private fun skipUpdate() {
        forceUpdate = false
        AppUpdateCoordinator.clearBlockingAfterSkip()
        AppUpdateCoordinator.markNoUpdateNeeded()
        finish()
    }

    private fun onPrimaryClick() {
        when (phase) {
            Phase.IDLE -> startDownload()
            Phase.DOWNLOADING -> {
                Toast.makeText(this, "아직 다운로드 중입니다. 조금만 기다려 주세요.", Toast.LENGTH_SHORT).show()
            }
            Phase.NEED_PERMISSION -> {
                // Only opens the permission request; the return from that screen is handled in
                // onResume.
                installer.ensureInstallPermission()
            }
            Phase.READY, Phase.INSTALLER_OPENED -> tryInstall()
        }
    }

    /**
     * Stops the poll first so it cannot report the discarded file as ready, then starts a new
     * download when a URL is known.
     */
    private fun redownload() {
        mainHandler.removeCallbacks(progressPoll)
        installer.clearAndRedownloadReady()
        clearDownloadMark()
        phase = Phase.IDLE
        binding.progressUpdate.visibility = View.GONE
        binding.txtUpdateProgress.visibility = View.GONE
        setStatus("이전 파일을 지웠습니다. 다시 받아 주세요.")
        refreshButtons()
        highlightStep(1)
        if (apkUrl.isNotBlank()) {
            startDownload()
        }
    }

    /**
     * Without a URL, an existing finished file still goes to auto-install; otherwise only a
     * message is shown and the phase stays unchanged.
     */
    private fun startDownload() {
        if (apkUrl.isBlank()) {
            if (installer.isDownloadReady()) {
                enterReadyPhase(autoInstall = true)
            } else {
                setStatus("설치 파일을 찾지 못했습니다. 앱을 다시 실행해 주세요.")
            }
            return
        }
        phase = Phase.DOWNLOADING
        setStatus(getString(R.string.update_status_downloading))
        refreshButtons()
        highlightStep(1)
        binding.progressUpdate.visibility = View.VISIBLE
        binding.progressUpdate.isIndeterminate = true
        binding.txtUpdateProgress.visibility = View.VISIBLE
        binding.txtUpdateProgress.text = "파일 받는 중…"
        // When no version name was passed, the current build's version name is sent to the
        // installer instead.
        installer.enqueueDownload(
            apkUrl,
            if (versionName.isBlank()) BuildConfig.VERSION_NAME else versionName,
            versionCode,
        )
        startProgressPoll()
    }

    /**
     * Falls back in order: no permission asks for it; a failed installer launch during a running
     * download resumes polling; any other failure returns to IDLE.
     */
    private fun tryInstall() {
        if (!installer.hasInstallPermission()) {
            phase = Phase.NEED_PERMISSION
            setStatus(getString(R.string.update_status_need_perm))
            refreshButtons()
            highlightStep(2)
            installer.ensureInstallPermission()
            return
        }
        highlightStep(3)
        if (installer.openInstaller()) {
            phase = Phase.INSTALLER_OPENED
            setStatus(getString(R.string.update_status_installing))
            refreshButtons()
            return
        }
        if (installer.isDownloadInProgress()) {
            phase = Phase.DOWNLOADING
            setStatus(getString(R.string.update_status_downloading))
            refreshButtons()
            startProgressPoll()
            return
        }
        setStatus(getString(R.string.update_status_failed))
        phase = Phase.IDLE
        refreshButtons()
    }

    /**
     * Stops polling and shows the bar at 100% whatever the caller, including resume and
     * onNewIntent.
     */
    private fun enterReadyPhase(autoInstall: Boolean) {
        mainHandler.removeCallbacks(progressPoll)
        binding.progressUpdate.visibility = View.VISIBLE
        binding.progressUpdate.isIndeterminate = false
        binding.progressUpdate.progress = 100
        binding.txtUpdateProgress.visibility = View.VISIBLE
        binding.txtUpdateProgress.text = "다운로드 완료"

        // Without permission, autoInstall only decides whether the permission request opens now or
        // waits for a tap.
        if (!installer.hasInstallPermission()) {
            phase = Phase.NEED_PERMISSION
            setStatus(getString(R.string.update_status_need_perm))
            refreshButtons()
            highlightStep(2)
            if (autoInstall) installer.ensureInstallPermission()
            return
        }
        phase = Phase.READY
        setStatus(getString(R.string.update_status_ready))
        refreshButtons()
        highlightStep(3)
        if (autoInstall) {
            // Installation starts 400 ms later, after the ready state has been drawn, unless the
            // screen is finishing by then.
            mainHandler.postDelayed({ if (!isFinishing) tryInstall() }, 400)
        }
    }

    private fun refreshButtons() {
        // The skip button follows forceUpdate only, so it hides during a forced update whatever
        // the phase.
        val skipVisible = !forceUpdate
        binding.btnUpdateSkip.visibility = if (skipVisible) View.VISIBLE else View.GONE

        when (phase) {
            Phase.IDLE -> {
                binding.btnUpdatePrimary.isEnabled = true
                binding.btnUpdatePrimary.text = getString(R.string.update_btn_download)
                binding.btnUpdateSecondary.visibility = View.GONE
                binding.btnUpdateRedownload.visibility = View.VISIBLE
            }
            Phase.DOWNLOADING -> {
                binding.btnUpdatePrimary.isEnabled = false
                binding.btnUpdatePrimary.text = getString(R.string.update_btn_downloading)
                // While downloading, this button is offered only when install permission is
                // missing, so it can be granted while waiting.
                binding.btnUpdateSecondary.visibility =
                    if (installer.hasInstallPermission()) View.GONE else View.VISIBLE
                binding.btnUpdateRedownload.visibility = View.GONE
            }
            Phase.NEED_PERMISSION -> {
                binding.btnUpdatePrimary.isEnabled = true
                binding.btnUpdatePrimary.text = getString(R.string.update_btn_permission)
                binding.btnUpdateSecondary.visibility = View.VISIBLE
                binding.btnUpdateSecondary.text = getString(R.string.update_btn_install)
                binding.btnUpdateRedownload.visibility = View.VISIBLE
            }
            Phase.READY -> {
                binding.btnUpdatePrimary.isEnabled = true
                binding.btnUpdatePrimary.text = getString(R.string.update_btn_install)
                binding.btnUpdateSecondary.visibility =
                    if (installer.hasInstallPermission()) View.GONE else View.VISIBLE
                binding.btnUpdateRedownload.visibility = View.VISIBLE
            }
            Phase.INSTALLER_OPENED -> {
                binding.btnUpdatePrimary.isEnabled = true
                binding.btnUpdatePrimary.text = getString(R.string.update_btn_open_installer)
                binding.btnUpdateSecondary.visibility = View.GONE
                binding.btnUpdateRedownload.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The active card is fully opaque and raised, and the rest are dimmed and flat. Calls here
     * pass only 1 to 3, so card 4 always stays dimmed.
     */
    private fun highlightStep(active: Int) {
        val steps = listOf(
            binding.cardStep1,
            binding.cardStep2,
            binding.cardStep3,
            binding.cardStep4,
        )
        steps.forEachIndexed { index, card ->
            val n = index + 1
            card.alpha = if (n == active) 1f else 0.72f
            card.elevation = if (n == active) 6f else 0f
        }
    }

    private fun setStatus(text: String) {
        binding.txtUpdateStatus.text = text
    }

    /**
     * Removing any queued run before posting keeps only one poll chain alive, and resetting the
     * tick count restarts the 300 s limit from now.
     */
    private fun startProgressPoll() {
        mainHandler.removeCallbacks(progressPoll)
        pollTicks = 0
        mainHandler.post(progressPoll)
    }

    private fun requestNotifPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            2001,
        )
    }

    private fun prefs(): SharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE)

    private fun markDownloaded(code: Int) {
        // A code of 0 or less writes nothing and leaves any earlier mark in place.
        if (code > 0) prefs().edit().putInt(KEY_DOWNLOAD_CODE, code).apply()
    }

    private fun clearDownloadMark() {
        prefs().edit().remove(KEY_DOWNLOAD_CODE).apply()
    }
}
