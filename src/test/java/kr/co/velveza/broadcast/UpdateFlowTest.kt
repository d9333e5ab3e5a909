package kr.co.velveza.broadcast

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import java.time.Duration
import kr.co.velveza.broadcast.update.AppUpdateCoordinator
import kr.co.velveza.broadcast.update.AppUpdateInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The update gate at login and the update screen it opens. */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    private val apkUrl = "https://m.app-update.example/apk/velveza-broadcast-220.apk"

    /** Starts login with version 220 ready in the data; returns it and the intent the gate started. */
    private fun gate(): Pair<ActivityController<LoginActivity>, Intent> {
        Support.serverData {
            it.getJSONObject("app_version").getJSONObject("seller")
                .put("version_code", 220).put("version_name", "1.4.80").put("apk_url", apkUrl)
        }
        AppUpdateCoordinator.markChecking() // forgets an earlier test's check (a process singleton)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertTrue(Support.await { AppUpdateCoordinator.updateCheckCompleted })
        return login to shadowOf(login.get()).nextStartedActivity
    }

    @Test
    fun newerReadyVersionOpensUpdateAndSkipReturnsToAnEnabledLogin() {
        val (login, intent) = gate()
        assertEquals(UpdateActivity::class.java.name, intent.component!!.className)
        assertFalse(login.get().findViewById<View>(R.id.btnLogin).isEnabled)
        login.pause().stop()

        val update = Robolectric.buildActivity(UpdateActivity::class.java, intent).setup().get()
        update.findViewById<View>(R.id.btnUpdateSkip).performClick()
        assertTrue(update.isFinishing)
        login.restart().resume()
        assertTrue(login.get().findViewById<View>(R.id.btnLogin).isEnabled)
    }

    @Test
    fun downloadEnqueuesTheApkUrlAndABadApkEndsFailed() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val update = Robolectric.buildActivity(UpdateActivity::class.java, gate().second).setup().get()
        val status = update.findViewById<TextView>(R.id.txtUpdateStatus)
        val manager = app.getSystemService(DownloadManager::class.java)
        // Robolectric numbers downloads from 0; the system's ids are row ids from 1, as the app expects.
        manager.enqueue(DownloadManager.Request(Uri.parse("https://www.store.example/")))
        update.findViewById<View>(R.id.btnUpdatePrimary).performClick()
        assertEquals(app.getString(R.string.update_status_downloading), status.text.toString())
        val dm = shadowOf(manager)
        val id = AppUpdateInstaller.lastDownloadId
        val request = shadowOf(dm.getRequest(id))
        assertEquals(apkUrl, request.uri.toString())

        // DownloadManager finishes with a file that is no APK.
        val file = File(request.destination.path!!)
        file.parentFile!!.mkdirs()
        file.writeText("not an apk")
        request.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The screen now offers Install; the tap runs the APK checks, which the file fails.
        update.findViewById<View>(R.id.btnUpdatePrimary).performClick()
        assertEquals(app.getString(R.string.update_status_failed), status.text.toString())
        assertFalse("the bad file is removed", file.exists())
    }
}
