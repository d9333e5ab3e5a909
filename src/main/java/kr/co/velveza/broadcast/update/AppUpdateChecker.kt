/*
 * Asks a remote JSON endpoint on one background thread whether a newer build is ready, and opens
 * the update screen with its download details if so. maybeStart defers start to the UI thread, and
 * start and onNewIntent both lead into checkVersion. That method publishes progress and outcome
 * through AppUpdateCoordinator and calls onCheckFinished on the UI thread when each check ends. An
 * install-now extra on an incoming intent asks the update screen to resume installing.
 */
package kr.co.velveza.broadcast.update

import android.app.Activity
import android.content.Intent
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kr.co.velveza.broadcast.UpdateActivity
import org.json.JSONObject

class AppUpdateChecker(
    private val activity: Activity,
    private val onCheckFinished: (() -> Unit)? = null,
) {

    companion object {
        private const val TAG = "Story09LiveUpdateCheck"
        private const val EXTRA_INSTALL_NOW = "story09_live_install_now"
        private const val APP_UPDATE_BASE_URL = "https://m.app-update.example"

        fun maybeStart(activity: Activity, onCheckFinished: (() -> Unit)? = null): AppUpdateChecker {
            val checker = AppUpdateChecker(activity, onCheckFinished)
            // Posting to the decor view runs start on the UI thread after the current main-thread
            // message is done.
            activity.window.decorView.post { checker.start() }
            return checker
        }
    }

    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Blocks overlapping checks: a request made while one runs is dropped, not queued.
     */
    private val inFlight = AtomicBoolean(false)

    fun onResume() {
    }

    fun stop() {
        // A check already running still finishes; the worker thread ends after it.
        executor.shutdown()
    }

    fun onNewIntent(intent: Intent?) {
        // Removing the extra keeps the same intent from triggering another resume-install check
        // later.
        if (intent?.getBooleanExtra(EXTRA_INSTALL_NOW, false) == true) {
            intent.removeExtra(EXTRA_INSTALL_NOW)
            checkVersion(preferResumeInstall = true)
        }
    }

    fun start() {
        if (activity.isFinishing) {
            AppUpdateCoordinator.markNoUpdateNeeded()
            onCheckFinished?.invoke()
            return
        }
        val resumeInstall = activity.intent?.getBooleanExtra(EXTRA_INSTALL_NOW, false) == true
        if (resumeInstall) {
            activity.intent?.removeExtra(EXTRA_INSTALL_NOW)
            checkVersion(preferResumeInstall = true)
        } else {
            checkVersion(preferResumeInstall = false)
        }
    }

    private fun checkVersion(preferResumeInstall: Boolean) {
        // The flag is reset in the finally block on the worker thread, so the next check can begin
        // once this one ends.
        if (!inFlight.compareAndSet(false, true)) return
        // With updateCheckCompleted false, canOpenBroadcast stays false until this check reports a
        // result.
        AppUpdateCoordinator.markChecking()
        executor.execute {
            try {
                // A non-2xx reply gives null and is treated as no update.
                val info = fetchVersionInfo() ?: run {
                    AppUpdateCoordinator.markNoUpdateNeeded()
                    activity.runOnUiThread { onCheckFinished?.invoke() }
                    return@execute
                }
                val versionCode = info.optInt("version_code", 0)
                val versionName = info.optString("version_name", "")
                val apkUrl = info.optString("apk_url", "")
                val ready = info.optBoolean("ready", false)
                val forceUpdate = info.optBoolean("force_update", false)
                // Using the larger of the built and installed codes keeps a stale process from
                // offering the build already installed: server 42, built 40, installed 42 gives
                // current 42, so no update.
                val currentCode = AppProcessGuard.effectiveVersionCode(activity)

                // Missing fields default to false, 0 or empty, so they never trigger an update;
                // version_code 41 against current 40 with ready true needs one, but not if apk_url
                // is blank.
                val needUpdate = ready && versionCode > 0 && versionCode > currentCode
                if (!needUpdate || apkUrl.isBlank()) {
                    AppUpdateCoordinator.markNoUpdateNeeded()
                    activity.runOnUiThread { onCheckFinished?.invoke() }
                    return@execute
                }

                activity.runOnUiThread {
                    // The activity may have begun finishing during the request, so it is checked
                    // again on the UI thread before another screen is launched.
                    if (activity.isFinishing) {
                        AppUpdateCoordinator.markNoUpdateNeeded()
                        onCheckFinished?.invoke()
                    } else {
                        openUpdateActivity(
                            latestVersionCode = versionCode,
                            latestVersionName = versionName,
                            apkUrl = apkUrl,
                            forceUpdate = forceUpdate,
                            resumeInstall = preferResumeInstall,
                        )
                        onCheckFinished?.invoke()
                    }
                }
            } catch (e: Exception) {
                // Network, HTTP and JSON errors count as no update, which lifts the broadcast
                // block instead of leaving it set.
                Log.w(TAG, "checkVersion", e)
                AppUpdateCoordinator.markNoUpdateNeeded()
                activity.runOnUiThread { onCheckFinished?.invoke() }
            } finally {
                inFlight.set(false)
            }
        }
    }

    private fun openUpdateActivity(
        latestVersionCode: Int,
        latestVersionName: String,
        apkUrl: String,
        forceUpdate: Boolean,
        resumeInstall: Boolean,
    ) {
        // This is marked before the activity starts, so canOpenBroadcast already returns false
        // when the update screen appears.
        AppUpdateCoordinator.markUpdateRequired(forceUpdate)
        val intent = UpdateActivity.createIntent(
            activity,
            latestVersionCode,
            latestVersionName,
            apkUrl,
            forceUpdate,
            resumeInstall,
        )
        activity.startActivity(intent)
    }

    private fun fetchVersionInfo(): JSONObject? {
        val base = APP_UPDATE_BASE_URL.trimEnd('/')
        // The timestamp parameter makes each request URL unique, so caches cannot return an old
        // reply.
        val url = URL("$base/app_version.php?type=seller&_=${System.currentTimeMillis()}")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            instanceFollowRedirects = true
        }
        return try {
            val code = conn.responseCode
            // A return inside try still runs the finally block, so the connection is disconnected
            // on every path.
            if (code !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            JSONObject(body)
        } finally {
            conn.disconnect()
        }
    }
}
