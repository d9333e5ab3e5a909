package kr.co.velveza.broadcast

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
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
    private val app = RuntimeEnvironment.getApplication()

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

    /**
     * Writes version 220 of this app to each of [files]: a zip of the size the app checks, whose
     * package the package manager reads as this app's 220.
     */
    private fun apk220(vararg files: File) {
        val info = PackageInfo().apply { packageName = app.packageName; longVersionCode = 220 }
        for (file in files) {
            file.parentFile!!.mkdirs()
            ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry("classes.dex")); it.write(Random(220).nextBytes(8 shl 20)) }
            shadowOf(app.packageManager).setPackageArchiveInfo(file.path, info)
        }
    }

    /** The package installer, which opens APKs, as on a device. */
    private fun packageInstaller() {
        val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        shadowOf(app.packageManager).addActivityIfNotPresent(installer)
        shadowOf(app.packageManager).addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("application/vnd.android.package-archive")
        })
    }

    /** The actions of the activities [update] started since the last call. */
    private fun started(update: UpdateActivity) =
        generateSequence { shadowOf(update).nextStartedActivity }.map { it.action }.toList()

    private val staged get() = File(app.cacheDir, "updates/" + AppUpdateInstaller.APK_FILENAME)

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

    @Test
    fun aReadyFileWaitsForTheInstallTapAndTheMissingPermissionIsAskedForOnce() {
        // Downloaded earlier, permission granted: the screen waits for the tap, which opens the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        packageInstaller()
        apk220(staged)
        val intent = UpdateActivity.createIntent(app, 220, "1.4.80", apkUrl, forceUpdate = false)
        val ready = Robolectric.buildActivity(UpdateActivity::class.java, intent).setup()
        val status = ready.get().findViewById<TextView>(R.id.txtUpdateStatus)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(app.getString(R.string.update_status_ready), status.text.toString())
        assertFalse(Intent.ACTION_VIEW in started(ready.get()))
        ready.get().findViewById<View>(R.id.btnUpdatePrimary).performClick()
        assertEquals(listOf(Intent.ACTION_VIEW), started(ready.get()))
        assertEquals(app.getString(R.string.update_status_installing), status.text.toString())
        ready.pause().stop().destroy()

        // Downloaded now, without the permission: its settings open, and a seller who comes back
        // without allowing it is reminded once at most, then left on the screen.
        staged.delete()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val controller = Robolectric.buildActivity(UpdateActivity::class.java, intent).setup()
        val update = controller.get()
        val manager = app.getSystemService(DownloadManager::class.java)
        manager.enqueue(DownloadManager.Request(Uri.parse("https://www.store.example/"))) // ids from 1, as on a device
        update.findViewById<View>(R.id.btnUpdatePrimary).performClick()
        val id = AppUpdateInstaller.lastDownloadId
        val request = shadowOf(shadowOf(manager).getRequest(id))
        apk220(File(request.destination.path!!), staged)
        request.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES in started(update))
        fun comeBack(): List<String> {
            controller.pause().stop()
            controller.restart().resume()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            return started(update)
        }
        comeBack()
        assertEquals(listOf(emptyList<String>(), emptyList()), listOf(comeBack(), comeBack()))
        assertEquals(app.getString(R.string.update_status_need_perm), update.findViewById<TextView>(R.id.txtUpdateStatus).text.toString())

        // Allowed in the settings: back on the screen, the installer opens.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(Intent.ACTION_VIEW in comeBack())
    }
}
