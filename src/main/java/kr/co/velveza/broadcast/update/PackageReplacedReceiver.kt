/*
 * Reacts only to the system's package-replaced broadcast for this app, clearing stored update
 * preferences and marking the check done with nothing blocked.
 */
package kr.co.velveza.broadcast.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** After OS updates APK on disk, clear stale update prefs. */
class PackageReplacedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        Log.i("Story09LiveProcess", "MY_PACKAGE_REPLACED — clear update prefs")
        AppProcessGuard.clearUpdatePrefs(context)
        AppUpdateCoordinator.markNoUpdateNeeded()
    }
}
