/*
 * Compares the version code compiled into the running code with the version the package manager
 * reports as installed. When the installed one is newer, it wipes both update preference files,
 * resets the shared update state and relaunches the app in a fresh process. The update checker
 * also uses the larger of the two codes as the current version.
 */
package kr.co.velveza.broadcast.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import kotlin.system.exitProcess
import kr.co.velveza.broadcast.BuildConfig
import kr.co.velveza.broadcast.LoginActivity

/**
 * If installed build > build baked into this APK, restart and clear update UI flags.
 */
object AppProcessGuard {

    private const val TAG = "Story09LiveProcess"

    /** Version code this APK was built with. */
    private const val buildVersionCode: Int = BuildConfig.VERSION_CODE

    fun installedVersionCode(context: Context): Int {
        return try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // On API 28 and later the long code is narrowed to Int, so its upper 32 bits are
            // dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt()
            else @Suppress("DEPRECATION") pi.versionCode
        } catch (_: Exception) {
            // A lookup failure yields 0, so effectiveVersionCode falls back to the built code.
            0
        }
    }

    fun effectiveVersionCode(context: Context): Int =
        maxOf(buildVersionCode, installedVersionCode(context))

    /** True if process should restart before showing stale update UI. */
    fun restartIfStale(activity: Activity): Boolean {
        val installed = installedVersionCode(activity)
        // An equal or older installed code means this process already runs the installed build, so
        // nothing restarts.
        if (installed <= buildVersionCode) return false
        Log.i(TAG, "stale process build=$buildVersionCode installed=$installed — restart")
        clearUpdatePrefs(activity)
        AppUpdateCoordinator.markNoUpdateNeeded()
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
            ?: Intent(activity, LoginActivity::class.java)
        launch.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TASK,
        )
        try {
            activity.startActivity(launch)
        } catch (e: Exception) {
            Log.w(TAG, "restart launch failed", e)
        }
        activity.finishAffinity()
        // Killing the process 80 ms later on the main looper lets startActivity and finishAffinity
        // be dispatched first.
        Handler(Looper.getMainLooper()).postDelayed({
            Process.killProcess(Process.myPid())
            exitProcess(0)
        }, 80)
        return true
    }

    fun clearUpdatePrefs(context: Context) {
        try {
            context.getSharedPreferences("story09_live_update", Context.MODE_PRIVATE)
                .edit().clear().apply()
            context.getSharedPreferences("story09_live_update_ui", Context.MODE_PRIVATE)
                .edit().clear().apply()
        } catch (_: Exception) {
        }
    }
}
