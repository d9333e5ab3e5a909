/*
 * Runs an in-app update: it queues an APK download with DownloadManager, listens for the
 * completion broadcast, copies the finished file into the app cache, and launches the system
 * package installer through a content URI. A file counts as usable only if it is a whole ZIP whose
 * package is this app and whose version code is newer than the installed one. State is split
 * between the in-memory pendingAutoInstall flag, the process-wide lastDownloadId, and
 * SharedPreferences entries for the download id and expected version code, so a restart, an
 * activity resume or a tap on the ready notification can pick the flow up again. Hosts call attach
 * first, forward onActivityResume and onNewIntent, and call detach at the end; attach and
 * onActivityResume register the receiver and detach unregisters it. The readiness and install
 * paths first check isAlreadyCurrent and, when the installed version already meets the expected
 * code, delete the leftover APKs, the download row and the stored id instead of installing.
 */
package kr.co.velveza.broadcast.update

import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.system.Os
import android.system.OsConstants
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.RandomAccessFile
import kr.co.velveza.broadcast.UpdateActivity

/**
 * Update flow:
 * 1) DownloadManager downloads the APK
 * 2) After success, the app is brought to the front (startActivity)
 * 3) The package installer screen is opened
 */
class AppUpdateInstaller(private val activity: Activity) {

    /**
     * Snapshot of one DownloadManager row; totalBytes is -1 when the size column is absent, and
     * DownloadManager also reports -1 while the size is unknown, so callers must guard any
     * division by it.
     */
    data class DownloadProgress(val bytes: Long, val totalBytes: Long)

    /**
     * Receiver callbacks and resume hooks post work here so staging, the installer launch and
     * onState callbacks run on the main thread after the current callback has returned.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set when a download is queued or finishes, when permission is requested, or when an intent
     * carries EXTRA_INSTALL_NOW; cleared once the installer opens, artifacts are discarded, or
     * after one permission round-trip. It lives only in memory, so a killed process forgets it.
     */
    private var pendingAutoInstall = false
    /**
     * Keeps register and unregister paired, because unregistering a receiver that is not
     * registered throws.
     */
    private var receiverRegistered = false
    /**
     * Set by attach and nulled by detach; every call uses a safe call, so events raised after
     * detach are dropped.
     */
    private var onState: ((UpdateInstallState) -> Unit)? = null

    /**
     * Receives ACTION_DOWNLOAD_COMPLETE for every download on the device, so it first narrows the
     * broadcast to ids this class knows or rows that look like its own APK.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent and a missing extra both collapse to -1, which the next check rejects.
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
            Log.i(TAG, "downloadComplete broadcast id=$id last=$lastDownloadId")
            if (id <= 0L) return
            // Accepts the resolved id, the in-memory id, or any row whose local path or title
            // matches; resolveDownloadId may itself query DownloadManager and persist an id as a
            // side effect.
            if (id != resolveDownloadId() && id != lastDownloadId && !isOurApkDownload(id)) return

            // Only final statuses are acted on; running, pending and paused broadcasts fall
            // through without effect.
            when (downloadStatus(id)) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // Persisting here lets a later resume or restart find this download even when
                    // it was matched only by its path or title.
                    persistDownloadId(id)
                    pendingAutoInstall = true
                    mainHandler.post { onApkDownloadSucceeded(id) }
                }
                DownloadManager.STATUS_FAILED -> {
                    // Forgetting the id makes resolveDownloadId fall back to searching for a
                    // successful matching row instead of returning the failed one.
                    clearPersistedDownloadId()
                    pendingAutoInstall = false
                    onState?.invoke(UpdateInstallState.Failed("다운로드에 실패했습니다."))
                }
            }
        }
    }

    /**
     * The order matters: the channel must exist before any notification is posted, and the stored
     * id is restored before registration so the first broadcast can be matched against it.
     */
    fun attach(onState: (UpdateInstallState) -> Unit = {}) {
        this.onState = onState
        ensureInstallNotificationChannel()
        restoreDownloadId()
        ensureReceiverRegistered()
    }

    /**
     * Non-positive codes are ignored, so enqueueDownload's default of 0 keeps any earlier
     * expectation. The value is cached in memory and written to prefs so it survives a restart.
     */
    fun setExpectedVersionCode(code: Int) {
        if (code <= 0) return
        expectedVersionCode = code
        activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
            .edit().putInt(KEY_EXPECTED_CODE, code).apply()
    }

    /**
     * Loads lazily from prefs while the cache is 0; when nothing is stored, every call reads prefs
     * again and returns 0, meaning there is no expectation.
     */
    private fun expectedVersionCode(): Int {
        if (expectedVersionCode > 0) return expectedVersionCode
        expectedVersionCode = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
            .getInt(KEY_EXPECTED_CODE, 0)
        return expectedVersionCode
    }

    /**
     * 0 means unknown; a positive value is the lowest version code a downloaded APK must reach.
     */
    private var expectedVersionCode: Int = 0

    /**
     * Parses the archive's manifest and returns -1 when parsing throws, yields null, or reports
     * another package name, so an APK from a different app never validates. On P and later the
     * long code is truncated with toInt.
     */
    private fun apkVersionCode(file: File): Int {
        val info = try {
            activity.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        } catch (e: Exception) {
            Log.w(TAG, "getPackageArchiveInfo failed ${file.name}", e)
            null
        } ?: return -1
        if (info.packageName != activity.packageName) return -1
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            info.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode
        }
    }

    /**
     * An APK must be strictly newer than the installed build and at least the expected code.
     * Example: installed 41 and expected 43 reject 41 and 42 and accept 43; with expected 0, any
     * code above 41 passes.
     */
    private fun apkIsUpToDate(file: File): Boolean {
        val expected = expectedVersionCode()
        val apkCode = apkVersionCode(file)
        if (apkCode <= 0) return false
        val installed = currentVersionCode()
        if (apkCode <= installed) {
            Log.w(TAG, "reject stale apk ${file.name} code=$apkCode installed=$installed")
            return false
        }
        if (expected > 0 && apkCode < expected) {
            Log.w(TAG, "reject old apk ${file.name} code=$apkCode expected=$expected")
            return false
        }
        return true
    }

    /**
     * Returns 0 when the lookup throws, which makes isAlreadyCurrent false and lets apkIsUpToDate
     * accept any APK with a positive code.
     */
    private fun currentVersionCode(): Int = try {
        val pm = activity.packageManager
        val pi = pm.getPackageInfo(activity.packageName, 0)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            pi.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode
        }
    } catch (_: Exception) {
        0
    }

    /**
     * Callbacks already queued on mainHandler still run after this, but with onState null they
     * report nothing.
     */
    fun detach() {
        unregisterDownloadReceiver()
        onState = null
    }

    /**
     * Removing the extra consumes it, so a later resume with the same intent does not trigger
     * install again. The retry is delayed by 350 ms rather than run at once.
     */
    fun onActivityResume(intent: Intent?) {
        ensureReceiverRegistered()
        if (intent?.getBooleanExtra(EXTRA_INSTALL_NOW, false) == true) {
            intent.removeExtra(EXTRA_INSTALL_NOW)
            pendingAutoInstall = true
        }
        if (pendingAutoInstall) {
            mainHandler.postDelayed({ maybeAutoInstallPending("onResume") }, 350)
        }
    }

    /**
     * Unlike onActivityResume, this posts without delay and leaves the extra in the intent.
     */
    fun onNewIntent(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_INSTALL_NOW, false) == true) {
            pendingAutoInstall = true
            mainHandler.post { maybeAutoInstallPending("onNewIntent") }
        }
    }

    /**
     * Reflects this app's per-app setting for installing unknown apps.
     */
    fun hasInstallPermission(): Boolean =
        activity.packageManager.canRequestPackageInstalls()

    /**
     * When permission is missing, the pending flag makes the next onActivityResume retry after the
     * user comes back from settings.
     */
    fun ensureInstallPermission(): Boolean {
        if (hasInstallPermission()) return true
        pendingAutoInstall = true
        openInstallPermissionSettings()
        return false
    }

    /**
     * Sets pendingAutoInstall before queuing so that the completion broadcast or a later resume
     * installs automatically. Downloading is reported as soon as the request is queued, and the
     * returned value is the DownloadManager id.
     */
    fun enqueueDownload(
        url: String,
        versionName: String,
        versionCode: Int = 0
    ): Long {
        pendingAutoInstall = true
        setExpectedVersionCode(versionCode)
        val id = enqueueApkDownload(
            url,
            APK_FILENAME,
            "09STORY LIVE v$versionName"
        )
        onState?.invoke(UpdateInstallState.Downloading)
        return id
    }

    /**
     * Candidates are checked in order: the staged cache copy, matching files in the Downloads
     * dirs, then the local file of the resolved DownloadManager row. Each must pass
     * isValidApkFile, so a truncated or stale file counts as not ready; an already-current install
     * cleans up and returns false.
     */
    fun isDownloadReady(): Boolean {
        if (isAlreadyCurrent()) {
            discardInstalledArtifacts()
            return false
        }
        if (stagedApkFile().isValidApkFile()) return true
        if (findDownloadsApkFile().isValidApkFile()) return true
        val id = resolveDownloadId()
        if (id > 0 && downloadStatus(id) == DownloadManager.STATUS_SUCCESSFUL) {
            return (localDownloadFile(id) ?: return false).isValidApkFile()
        }
        return false
    }

    /**
     * Only the three active states give true; success, failure, a missing row and the -1 from
     * downloadStatus all give false.
     */
    fun isDownloadInProgress(): Boolean {
        val id = resolveDownloadId()
        if (id <= 0L) return false
        return when (downloadStatus(id)) {
            DownloadManager.STATUS_RUNNING,
            DownloadManager.STATUS_PENDING,
            DownloadManager.STATUS_PAUSED -> true
            else -> false
        }
    }

    /**
     * Returns null for no id, a missing row, or a failed or unreadable status. Successful
     * downloads still yield progress so a caller can show the full amount; missing columns default
     * to 0 bytes and -1 total.
     */
    fun queryDownloadProgress(): DownloadProgress? {
        val id = resolveDownloadId()
        if (id <= 0L) return null
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(id)
        var cursor: android.database.Cursor? = null
        return try {
            // The early returns inside try still pass through finally, so the cursor is closed on
            // every path.
            cursor = dm.query(query) ?: return null
            if (!cursor.moveToFirst()) return null
            val statusCol = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val status = if (statusCol >= 0) cursor.getInt(statusCol) else -1
            if (status != DownloadManager.STATUS_RUNNING &&
                status != DownloadManager.STATUS_PENDING &&
                status != DownloadManager.STATUS_PAUSED &&
                status != DownloadManager.STATUS_SUCCESSFUL
            ) return null
            val bytesCol = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val totalCol = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            val downloaded = if (bytesCol >= 0) cursor.getLong(bytesCol) else 0L
            val total = if (totalCol >= 0) cursor.getLong(totalCol) else -1L
            DownloadProgress(downloaded, total)
        } catch (_: Exception) {
            null
        } finally {
            cursor?.close()
        }
    }

    /** Already installed — delete Downloads/cache so no stale APK exists. */
    fun discardIfAlreadyInstalled(): Boolean {
        if (!isAlreadyCurrent()) return false
        discardInstalledArtifacts()
        return true
    }

    /**
     * Needs both a readable installed code and a stored expectation; with no expectation it is
     * always false, so nothing is discarded. Example: installed 43 and expected 43 give true.
     */
    private fun isAlreadyCurrent(): Boolean {
        val installed = currentVersionCode()
        if (installed <= 0) return false
        val expected = expectedVersionCode()
        return expected > 0 && installed >= expected
    }

    /**
     * Clears pending first so a resume does not retry, then removes the notification, the APK
     * files and the DownloadManager row. A failure to remove the row is ignored, and the stored id
     * is cleared last.
     */
    private fun discardInstalledArtifacts() {
        pendingAutoInstall = false
        cancelInstallNotification()
        deleteOurApkFiles()
        // resolveDownloadId may find and persist a successful row here; clearPersistedDownloadId
        // below wipes it again.
        val id = resolveDownloadId()
        if (id > 0L) {
            try {
                val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.remove(id)
            } catch (_: Exception) {
            }
        }
        clearPersistedDownloadId()
        AppProcessGuard.clearUpdatePrefs(activity)
        Log.i(TAG, "discarded update artifacts installed=${currentVersionCode()} expected=${expectedVersionCode()}")
    }

    /**
     * Public entry point. It returns false while a download is active or after it failed, stages a
     * successful download, and sends the user to settings when permission is missing. It then
     * tries the sources in a fixed order, and on failure deletes every matching APK so the next
     * attempt has to download again.
     */
    fun openInstaller(): Boolean {
        if (isAlreadyCurrent()) {
            discardInstalledArtifacts()
            return false
        }
        val id = resolveDownloadId()
        if (id > 0L) {
            when (downloadStatus(id)) {
                DownloadManager.STATUS_RUNNING,
                DownloadManager.STATUS_PENDING,
                DownloadManager.STATUS_PAUSED -> return false
                // Staged before the permission check so that a valid copy already exists when the
                // user returns from settings.
                DownloadManager.STATUS_SUCCESSFUL -> stageApkForInstall(id)
                DownloadManager.STATUS_FAILED -> {
                    clearPersistedDownloadId()
                    return false
                }
            }
        }

        if (!hasInstallPermission()) {
            pendingAutoInstall = true
            openInstallPermissionSettings()
            showInstallReadyNotification()
            onState?.invoke(UpdateInstallState.NeedPermission)
            return false
        }

        // stageApkForInstall returns at once when the staged copy is valid and its size matches,
        // so this repeat costs only the checks.
        if (id > 0L) stageApkForInstall(id)

        // Short-circuit order: the Downloads scan runs only if the staged copy fails, and the
        // DownloadManager URI only if both fail.
        val opened = installFromStagedFile() ||
            installFromDownloadsFile() ||
            (id > 0L && installDownload(id))
        if (opened) {
            pendingAutoInstall = false
            cancelInstallNotification()
            onState?.invoke(UpdateInstallState.InstallerOpened)
        } else {
            // Deletes every matching APK, including files that failed only because no installer
            // activity resolved.
            clearBadApkFiles()
            showInstallReadyNotification()
            onState?.invoke(
                UpdateInstallState.Failed(
                    "설치 파일이 손상되었거나 찾을 수 없습니다.\n[다시 받기]로 다시 받아 주세요."
                )
            )
        }
        return opened
    }

    /** Remove broken APK copies and forget the last DownloadManager id so the next download is fresh. */
    fun clearAndRedownloadReady(): Boolean {
        // The DownloadManager row stays, but its file in the private Downloads dir is deleted, so
        // findSuccessfulApkDownloadId no longer selects it. The method always returns true.
        clearBadApkFiles()
        clearPersistedDownloadId()
        pendingAutoInstall = false
        return true
    }

    private fun clearBadApkFiles() {
        deleteOurApkFiles()
    }

    /**
     * Covers the staged cache copy and every name-matching file in the private and public
     * Downloads dirs. Each delete is independent, and a failing or refused delete does not stop
     * the rest.
     */
    private fun deleteOurApkFiles() {
        try {
            stagedApkFile().delete()
        } catch (_: Exception) {
        }
        listOfNotNull(privateDownloadDir(), publicDownloadDir()).forEach { dir ->
            dir.listFiles()
                ?.filter { it.isFile && isOurApkFilename(it.name) }
                ?.forEach {
                    try { it.delete() } catch (_: Exception) { }
                }
        }
    }

    /**
     * Matches APK_FILENAME itself or any .apk that starts with its prefix, so the timestamped
     * names from enqueueApkDownload match too.
     */
    private fun isOurApkFilename(name: String): Boolean =
        name.endsWith(".apk", ignoreCase = true) &&
            (
                name.equals(APK_FILENAME, ignoreCase = true) ||
                    name.startsWith("09story-live", ignoreCase = true)
                )

    /**
     * Downloads are saved here; this returns null when external storage is unavailable, and
     * listOfNotNull then skips it.
     */
    private fun privateDownloadDir(): File? =
        activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

    /**
     * An exception becomes null, so callers skip this directory instead of failing.
     */
    private fun publicDownloadDir(): File? = try {
        @Suppress("DEPRECATION")
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    } catch (_: Exception) {
        null
    }

    /** Stage APK then bring app to front and open the installer. */
    private fun onApkDownloadSucceeded(downloadId: Long) {
        Log.i(TAG, "apk ready id=$downloadId perm=${hasInstallPermission()}")
        // pendingAutoInstall is already true from the receiver, so if permission is missing, the
        // next onActivityResume finishes the install from this staged copy.
        val staged = stageApkForInstall(downloadId)
        Log.i(TAG, "staged apk=${staged?.absolutePath} size=${staged?.length()}")

        // Without permission, bringing the app forward and the delayed launch are skipped.
        if (!hasInstallPermission()) {
            showInstallReadyNotification()
            openInstallPermissionSettings()
            onState?.invoke(UpdateInstallState.NeedPermission)
            return
        }

        // The app is reordered to the front first, and the installer is launched 450 ms later so
        // it opens over the app. A failed launch is reported as Ready, not Failed, with the
        // notification left as the way back.
        bringAppToFront()
        mainHandler.postDelayed({
            val opened = openInstallerOrPermission(downloadId)
            if (!opened) {
                showInstallReadyNotification()
            } else {
                cancelInstallNotification()
            }
            onState?.invoke(
                if (opened) UpdateInstallState.InstallerOpened
                else UpdateInstallState.Ready
            )
        }, 450)
    }

    private fun bringAppToFront() {
        // Targets the host activity's own class. A failure is only logged, and the delayed
        // installer launch still runs.
        try {
            // REORDER_TO_FRONT only — no CLEAR_TOP/CLEAR_TASK
            val intent = Intent(activity, activity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "bringAppToFront failed", e)
        }
    }

    /**
     * Same source order as openInstaller but without state callbacks. A non-positive downloadId is
     * allowed: the staging copy via openDownloadedFile throws and is caught, and installDownload
     * finds no row.
     */
    private fun openInstallerOrPermission(downloadId: Long): Boolean {
        if (isAlreadyCurrent()) {
            discardInstalledArtifacts()
            return false
        }
        if (!hasInstallPermission()) {
            openInstallPermissionSettings()
            showInstallReadyNotification()
            return false
        }
        stageApkForInstall(downloadId)
        val opened = installFromStagedFile() ||
            installFromDownloadsFile() ||
            installDownload(downloadId)
        if (opened) {
            pendingAutoInstall = false
            cancelInstallNotification()
        } else {
            clearBadApkFiles()
            showInstallReadyNotification()
        }
        return opened
    }

    /**
     * Proceeds only when there is a successful row for the id, a staged file, a matching file in
     * Downloads, or a successful matching DownloadManager row; otherwise nothing is pending to
     * install.
     */
    private fun maybeAutoInstallPending(reason: String) {
        if (isAlreadyCurrent()) {
            discardInstalledArtifacts()
            return
        }
        val id = resolveDownloadId()
        Log.i(TAG, "maybeAutoInstall reason=$reason id=$id")
        if (id > 0 && downloadStatus(id) == DownloadManager.STATUS_SUCCESSFUL) {
            stageApkForInstall(id)
        } else if (!stagedApkFile().exists() && !apkFileExists() && findSuccessfulApkDownloadId() <= 0L) {
            return
        }
        if (!hasInstallPermission()) {
            // Asked once: a return from the settings screen without the permission does not
            // reopen it.
            pendingAutoInstall = false
            openInstallPermissionSettings()
            return
        }
        if (openInstallerOrPermission(if (id > 0) id else resolveDownloadId())) {
            pendingAutoInstall = false
        }
    }

    /**
     * Deletes earlier copies first, so at most one of this class's APKs remains once the new file
     * arrives.
     */
    private fun enqueueApkDownload(
        downloadUrl: String,
        filename: String,
        title: String
    ): Long {
        // Remove earlier APK copies before a new download
        deleteOurApkFiles()

        // A blank name falls back to APK_FILENAME. Any name containing "update", APK_FILENAME
        // included, becomes the prefix plus "-update-<millis>.apk"; other names are kept as given.
        val safeName = if (filename.isBlank()) APK_FILENAME else filename
        // Unique file name per download
        val finalName = if (safeName.contains("update", ignoreCase = true)) {
            "09story-live-update-${System.currentTimeMillis()}.apk"
        } else {
            safeName
        }

        // Saved in the app-specific Downloads dir, which deleteOurApkFiles and
        // findDownloadsApkFile both scan; metered and roaming networks are allowed.
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
            .setTitle(title)
            .setDescription("09STORY LIVE 최신 버전")
            .setMimeType(APK_MIME)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            .setDestinationInExternalFilesDir(
                activity,
                Environment.DIRECTORY_DOWNLOADS,
                finalName
            )
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val id = dm.enqueue(request)
        // Persisted immediately so the completion receiver and a restarted process recognize this
        // id.
        persistDownloadId(id)
        Log.i(TAG, "enqueued download id=$id file=$finalName url=$downloadUrl")
        return id
    }

    /**
     * Opens the unknown-sources page scoped to this package; NEW_TASK lets it start outside the
     * current task.
     */
    private fun openInstallPermissionSettings() {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    /**
     * Fixed name under cache/updates, so only one staged copy exists at a time; calling this also
     * creates the directory as a side effect.
     */
    private fun stagedApkFile(): File {
        val updates = File(activity.cacheDir, "updates").apply { if (!exists()) mkdirs() }
        return File(updates, APK_FILENAME)
    }

    /**
     * Reuses the staged copy when it is valid and its length equals DownloadManager's total, or
     * when the total is unknown. Otherwise it copies from openDownloadedFile and then from the
     * newest valid Downloads file, validating after each copy, and returns null if none validates.
     */
    private fun stageApkForInstall(downloadId: Long): File? {
        val staged = stagedApkFile()
        val expectedSize = expectedDownloadSize(downloadId)
        if (staged.isValidApkFile() && (expectedSize <= 0L || staged.length() == expectedSize)) {
            return staged
        }
        try {
            staged.delete()

            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            // Copy via openDownloadedFile, then fall back to the file in Downloads
            try {
                val pfd = dm.openDownloadedFile(downloadId)
                try {
                    // Rewinds the descriptor to offset 0 before streaming; a failed seek is
                    // ignored and the copy goes ahead.
                    Os.lseek(pfd.fileDescriptor, 0, OsConstants.SEEK_SET)
                } catch (_: Exception) {
                }
                ParcelFileDescriptor.AutoCloseInputStream(pfd).use { input ->
                    staged.outputStream().use { output -> input.copyTo(output) }
                }
                if (staged.isValidApkFile()) return staged
                Log.w(TAG, "staged from PFD invalid size=${staged.length()}")
                staged.delete()
            } catch (e: Exception) {
                Log.w(TAG, "openDownloadedFile failed, trying file path", e)
                staged.delete()
            }

            // This may be a different file from the one behind downloadId: it is the newest
            // matching file that fully validates.
            val fromDownloads = findDownloadsApkFile()
            if (fromDownloads != null && fromDownloads.isValidApkFile()) {
                fromDownloads.inputStream().use { input ->
                    staged.outputStream().use { output -> input.copyTo(output) }
                }
                if (staged.isValidApkFile()) return staged
                staged.delete()
            }
        } catch (e: Exception) {
            Log.e(TAG, "stageApkForInstall failed", e)
        }
        // After an exception a partly written copy may remain; this final check returns it only if
        // it validates.
        return if (staged.isValidApkFile()) staged else null
    }

    /**
     * Returns -1 for a non-positive id, a missing row or column, or a query failure; the -1 that
     * DownloadManager reports for an unknown size also disables the size match in
     * stageApkForInstall.
     */
    private fun expectedDownloadSize(downloadId: Long): Long {
        if (downloadId <= 0L) return -1L
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        return try {
            dm.query(query)?.use { cursor ->
                if (!cursor.moveToFirst()) return -1L
                val totalCol = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                if (totalCol >= 0) cursor.getLong(totalCol) else -1L
            } ?: -1L
        } catch (_: Exception) {
            -1L
        }
    }

    /** Checks the ZIP signature and the end-of-central-directory record. */
    private fun File?.isCompleteZip(): Boolean {
        // Any file under 8 MiB is rejected outright. It then requires the leading "PK" bytes and
        // searches backward through the last 22 + 65535 bytes, the largest end record plus comment
        // the ZIP format allows, for the end-of-central-directory signature. A truncated download
        // lacks that record and fails.
        if (this == null || !exists() || length() < 8L * 1024 * 1024) return false
        return try {
            RandomAccessFile(this, "r").use { raf ->
                val magic = ByteArray(4)
                raf.readFully(magic)
                // Only the first two of the four bytes read are compared.
                if (magic[0].toInt() != 0x50 || magic[1].toInt() != 0x4B) return false
                val len = raf.length()
                if (len < 22) return false
                val scan = minOf(len, 22 + 65535).toInt()
                val tail = ByteArray(scan)
                raf.seek(len - scan)
                raf.readFully(tail)
                // Starting at size - 22 keeps i + 3 within the tail array.
                for (i in tail.size - 22 downTo 0) {
                    if (tail[i] == 0x50.toByte() &&
                        tail[i + 1] == 0x4B.toByte() &&
                        tail[i + 2] == 0x05.toByte() &&
                        tail[i + 3] == 0x06.toByte()
                    ) return true
                }
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "isValidApkFile failed $name", e)
            false
        }
    }

    /** Size + zip structure + package version must be newer than installed app. */
    private fun File?.isValidApkFile(): Boolean {
        // Every validity check in this class goes through here, so a correct APK turns invalid
        // once its version is installed. Each call re-parses the archive.
        if (this == null || !isCompleteZip()) return false
        return apkIsUpToDate(this)
    }

    /**
     * Sorts by last-modified time, newest first, skips empty files before the costly check, and
     * returns the first file that fully validates.
     */
    private fun findDownloadsApkFile(): File? {
        return listOfNotNull(privateDownloadDir(), publicDownloadDir())
            .flatMap { it.listFiles()?.toList().orEmpty() }
            .filter { it.isFile && isOurApkFilename(it.name) && it.length() > 0 }
            .sortedByDescending { it.lastModified() }
            .firstOrNull { it.isValidApkFile() }
    }

    private fun installFromStagedFile(): Boolean {
        val file = stagedApkFile()
        // An invalid staged copy is deleted so later checks do not reuse it.
        if (!file.isValidApkFile()) {
            try { file.delete() } catch (_: Exception) { }
            return false
        }
        // The authority is the package name plus ".fileprovider", and getUriForFile is called
        // outside any try here.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.applicationContext.packageName}.fileprovider",
            file
        )
        return launchInstallIntent(uri)
    }

    /**
     * Validates the local file behind the row but launches with DownloadManager's own content URI,
     * not the file path.
     */
    private fun installDownload(downloadId: Long): Boolean {
        if (isAlreadyCurrent()) {
            discardInstalledArtifacts()
            return false
        }
        val local = localDownloadFile(downloadId)
        if (local != null && local.isValidApkFile()) {
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val dmUri = dm.getUriForDownloadedFile(downloadId) ?: return false
            return launchInstallIntent(dmUri)
        }
        return false
    }

    /**
     * Turns COLUMN_LOCAL_URI into a path; returns null for a blank URI, a missing path, or a path
     * that is not an existing file.
     */
    private fun localDownloadFile(downloadId: Long): File? {
        if (downloadId <= 0L) return null
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        var cursor: android.database.Cursor? = null
        return try {
            cursor = dm.query(query) ?: return null
            if (!cursor.moveToFirst()) return null
            val localCol = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
            val localUriStr = if (localCol >= 0) cursor.getString(localCol).orEmpty() else ""
            if (localUriStr.isBlank()) return null
            val path = Uri.parse(localUriStr).path ?: return null
            File(path).takeIf { it.exists() && it.isFile }
        } catch (_: Exception) {
            null
        } finally {
            cursor?.close()
        }
    }

    /**
     * First tries the last matching successful row in cursor order whose file validates: it
     * persists that id, stages it, and launches from the stage or the DownloadManager URI. If that
     * fails, it falls back to the newest valid file found directly in the Downloads dirs.
     */
    private fun installFromDownloadsFile(): Boolean {
        val dlId = findSuccessfulApkDownloadId()
        if (dlId > 0L) {
            persistDownloadId(dlId)
            stageApkForInstall(dlId)
            if (installFromStagedFile()) return true
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val dmUri = dm.getUriForDownloadedFile(dlId)
            if (dmUri != null && launchInstallIntent(dmUri)) return true
        }
        val file = findDownloadsApkFile() ?: return false
        return try {
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.applicationContext.packageName}.fileprovider",
                file
            )
            launchInstallIntent(uri)
        } catch (e: Exception) {
            Log.e(TAG, "FileProvider for Downloads failed", e)
            false
        }
    }

    /**
     * Sends ACTION_VIEW with the APK MIME type and grants read access to each resolved handler and
     * to a fixed list of package names, ignoring per-package grant errors. True means only that
     * startActivity did not throw, not that the install finished.
     */
    private fun launchInstallIntent(uri: Uri): Boolean {
        return try {
            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            val handlers = activity.packageManager.queryIntentActivities(
                install,
                PackageManager.MATCH_DEFAULT_ONLY
            )
            handlers.forEach { info ->
                try {
                    activity.grantUriPermission(
                        info.activityInfo.packageName,
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                } catch (_: Exception) {
                }
            }
            listOf(
                "com.android.packageinstaller",
                "com.google.android.packageinstaller",
                "com.samsung.android.packageinstaller",
                "com.miui.packageinstaller",
                "com.google.android.apps.nbu.files",
                "com.android.documentsui",
            ).forEach { pkg ->
                try {
                    activity.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (_: Exception) {
                }
            }
            // Grants have already been attempted, but with no resolved handler nothing is started.
            if (handlers.isEmpty()) return false
            activity.startActivity(install)
            true
        } catch (e: Exception) {
            Log.e(TAG, "launchInstallIntent failed", e)
            false
        }
    }

    private fun ensureInstallNotificationChannel() {
        // Creating a channel that already exists keeps it, so attach and each notification can
        // call this repeatedly.
        val nm = activity.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            INSTALL_CHANNEL_ID,
            "앱 업데이트 설치",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "다운로드가 끝나면 설치 화면을 엽니다"
            setShowBadge(true)
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * The tap opens UpdateActivity with EXTRA_INSTALL_NOW, which onActivityResume and onNewIntent
     * read. A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, and
     * INSTALL_NOTIFY_ID replaces any earlier notification. Failures are only logged.
     */
    private fun showInstallReadyNotification() {
        try {
            ensureInstallNotificationChannel()
            val intent = Intent(activity, UpdateActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                )
                putExtra(EXTRA_INSTALL_NOW, true)
                putExtra(UpdateActivity.EXTRA_RESUME_INSTALL, true)
                putExtra(UpdateActivity.EXTRA_FORCE, false)
            }
            val pending = PendingIntent.getActivity(
                activity,
                1002,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(activity, INSTALL_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("09STORY LIVE 설치 준비 완료")
                .setContentText("여기를 눌러 [설치하기] 화면으로 이동합니다")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()
            activity.getSystemService(NotificationManager::class.java)
                ?.notify(INSTALL_NOTIFY_ID, notification)
        } catch (e: Exception) {
            Log.e(TAG, "showInstallReadyNotification failed", e)
        }
    }

    /**
     * Uses the same INSTALL_NOTIFY_ID as showInstallReadyNotification, and errors are ignored.
     */
    private fun cancelInstallNotification() {
        try {
            activity.getSystemService(NotificationManager::class.java)
                ?.cancel(INSTALL_NOTIFY_ID)
        } catch (_: Exception) {
        }
    }

    /**
     * Returns -1 for a non-positive id, a missing row or column, or a query failure, so callers'
     * status branches fall through on it.
     */
    private fun downloadStatus(downloadId: Long): Int {
        if (downloadId <= 0L) return -1
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        return try {
            dm.query(query)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use -1
                val statusCol = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                if (statusCol >= 0) cursor.getInt(statusCol) else -1
            } ?: -1
        } catch (_: Exception) {
            -1
        }
    }

    /**
     * Matches when the local URI contains APK_FILENAME, contains its prefix and ends in .apk, or
     * the title contains the app name used in enqueueDownload's title. Any query error gives
     * false.
     */
    private fun isOurApkDownload(downloadId: Long): Boolean {
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        var cursor: android.database.Cursor? = null
        return try {
            cursor = dm.query(query) ?: return false
            if (!cursor.moveToFirst()) return false
            val localCol = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
            val titleCol = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)
            val local = if (localCol >= 0) cursor.getString(localCol).orEmpty() else ""
            val title = if (titleCol >= 0) cursor.getString(titleCol).orEmpty() else ""
            local.contains(APK_FILENAME, ignoreCase = true) ||
                (local.contains("09story-live", ignoreCase = true) && local.endsWith(".apk", ignoreCase = true)) ||
                title.contains("09STORY LIVE", ignoreCase = true)
        } catch (_: Exception) {
            false
        } finally {
            cursor?.close()
        }
    }

    /**
     * Scans every successful row visible to the app; a matching row counts only if its local file
     * passes isValidApkFile. best ends as the last such row in cursor order, or -1.
     */
    private fun findSuccessfulApkDownloadId(): Long {
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL)
        var cursor: android.database.Cursor? = null
        return try {
            cursor = dm.query(query) ?: return -1L
            val idCol = cursor.getColumnIndex(DownloadManager.COLUMN_ID)
            val localCol = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
            val titleCol = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)
            var best = -1L
            // The cursor starts before the first row, so moveToNext visits every row including the
            // first.
            while (cursor.moveToNext()) {
                val local = if (localCol >= 0) cursor.getString(localCol).orEmpty() else ""
                val title = if (titleCol >= 0) cursor.getString(titleCol).orEmpty() else ""
                val match = local.contains(APK_FILENAME, ignoreCase = true) ||
                    (local.contains("09story-live", ignoreCase = true) && local.endsWith(".apk", ignoreCase = true)) ||
                    title.contains("09STORY LIVE", ignoreCase = true)
                if (match && idCol >= 0) {
                    val id = cursor.getLong(idCol)
                    val file = Uri.parse(local).path?.let { File(it) }
                    if (file != null && file.isValidApkFile()) {
                        best = id
                    }
                }
            }
            best
        } catch (_: Exception) {
            -1L
        } finally {
            cursor?.close()
        }
    }

    private fun apkFileExists(): Boolean {
        // The staged copy needs only to exist and be non-empty, but Downloads files must fully
        // validate through findDownloadsApkFile.
        if (stagedApkFile().exists() && stagedApkFile().length() > 0) return true
        return findDownloadsApkFile() != null
    }

    /**
     * Looks in memory, then prefs, then DownloadManager, and persists an id found there; it
     * returns -1 when none is found.
     */
    private fun resolveDownloadId(): Long {
        if (lastDownloadId > 0L) return lastDownloadId
        restoreDownloadId()
        if (lastDownloadId > 0L) return lastDownloadId
        val fromDm = findSuccessfulApkDownloadId()
        if (fromDm > 0L) {
            persistDownloadId(fromDm)
            return fromDm
        }
        return -1L
    }

    private fun persistDownloadId(id: Long) {
        // Memory and prefs are updated together; apply writes to disk asynchronously.
        lastDownloadId = id
        activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
            .edit().putLong(KEY_DOWNLOAD_ID, id).apply()
    }

    private fun restoreDownloadId() {
        // Never overwrites a positive in-memory id, and ignores stored values of 0 or less.
        if (lastDownloadId > 0L) return
        val stored = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
            .getLong(KEY_DOWNLOAD_ID, -1L)
        if (stored > 0L) lastDownloadId = stored
    }

    private fun clearPersistedDownloadId() {
        // Resets memory and prefs together, so resolveDownloadId next falls back to searching
        // DownloadManager.
        lastDownloadId = -1L
        activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
            .edit().remove(KEY_DOWNLOAD_ID).apply()
    }

    private fun ensureReceiverRegistered() {
        if (receiverRegistered) return
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // API 33 and later require an explicit export flag when registering at runtime.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            activity.registerReceiver(downloadReceiver, filter)
        }
        receiverRegistered = true
    }

    private fun unregisterDownloadReceiver() {
        if (!receiverRegistered) return
        // Any exception is swallowed and the flag is reset anyway, so a later
        // ensureReceiverRegistered registers again.
        try {
            activity.unregisterReceiver(downloadReceiver)
        } catch (_: Exception) {
        }
        receiverRegistered = false
    }

    companion object {
        /**
         * Public so that notification intents and other components can request an immediate
         * install.
         */
        const val EXTRA_INSTALL_NOW = "story09_live_install_now"
        /**
         * Name of the staged copy and the base for matching downloaded files and DownloadManager
         * rows.
         */
        const val APK_FILENAME = "09story-live-update.apk"
        private const val INSTALL_CHANNEL_ID = "story09_live_update_install"
        private const val INSTALL_NOTIFY_ID = 7603
        private const val TAG = "Story09LiveUpdate"
        private const val PREFS = "story09_live_update"
        private const val KEY_DOWNLOAD_ID = "last_download_id"
        private const val KEY_EXPECTED_CODE = "expected_version_code"
        private const val APK_MIME = "application/vnd.android.package-archive"

        @Volatile
        var lastDownloadId: Long = -1L
    }
}
