/*
 * Downloads an update APK through the system DownloadManager and hands it to the package installer
 * once the download finishes. The download id and target version code are saved in shared
 * preferences, so each public entry point reads them first to decide whether to keep tracking,
 * install, or discard the pending download. While a download runs, its progress is polled every
 * 500 ms in a coroutine tied to the activity lifecycle and reported through onStateChanged. Before
 * installing, the archive's package name and version code are checked against this app and the
 * saved version. If install permission is missing, the user is sent to settings, and onResume
 * retries the install on return.
 */
package jp.sollanix.app.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import jp.sollanix.app.data.AndroidUpdate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

class AppUpdateInstaller(
    private val activity: ComponentActivity,
    private val onStateChanged: (UpdateDownloadState) -> Unit,
) {
    private val downloads = activity.getSystemService(DownloadManager::class.java)
    private val preferences = activity.getSharedPreferences("biyori_updates", Context.MODE_PRIVATE)
    /**
     * Only one polling job runs at a time. trackProgress returns early while this job is active,
     * and stopTracking and clearPendingDownload cancel it.
     */
    private var progressJob: Job? = null
    /**
     * Set just before the unknown-sources settings screen opens, so onResume retries the install
     * only after that trip and not on every resume.
     */
    private var returningFromInstallPermission = false

    fun downloadOrInstall(update: AndroidUpdate) {
        val existingDownloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
        val existingVersionCode = preferences.getInt(KEY_DOWNLOAD_VERSION, -1)
        // An existing download is reused only when it targets the same version code. A saved id
        // for any other version is removed, and a fresh download is enqueued.
        if (existingDownloadId >= 0 && existingVersionCode == update.latestVersionCode) {
            val snapshot = downloadSnapshot(existingDownloadId)
            // Status -1 means no DownloadManager row was found. That case and failed downloads go
            // to the else branch, which clears the saved state and falls through to enqueue a new
            // download.
            when (snapshot.status) {
                DownloadManager.STATUS_PENDING,
                DownloadManager.STATUS_RUNNING,
                DownloadManager.STATUS_PAUSED,
                -> {
                    trackProgress(existingDownloadId)
                    Toast.makeText(activity, "更新をダウンロードしています。", Toast.LENGTH_SHORT).show()
                    return
                }
                DownloadManager.STATUS_SUCCESSFUL -> {
                    onStateChanged(UpdateDownloadState.ReadyToInstall)
                    installDownloaded(existingDownloadId, existingVersionCode)
                    return
                }
                else -> clearPendingDownload(removeDownload = true)
            }
        } else if (existingDownloadId >= 0) {
            clearPendingDownload(removeDownload = true)
        }

        val request = DownloadManager.Request(Uri.parse(update.apkUrl))
            .setTitle("ちゅうごくご日和 ${update.latestVersionName}")
            .setDescription("更新をダウンロードしています")
            .setMimeType(APK_MIME_TYPE)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setDestinationInExternalFilesDir(
                activity,
                Environment.DIRECTORY_DOWNLOADS,
                "sollanix-${update.latestVersionName}.apk",
            )
        // The id and version are saved right after enqueue, so resumeTracking and
        // installIfDownloadFinished can find this download in a later session.
        val downloadId = downloads.enqueue(request)
        preferences.edit {
            putLong(KEY_DOWNLOAD_ID, downloadId)
            putInt(KEY_DOWNLOAD_VERSION, update.latestVersionCode)
        }
        onStateChanged(UpdateDownloadState.Downloading(0))
        trackProgress(downloadId)
        Toast.makeText(activity, "ダウンロードを始めました。完了後にインストールできます。", Toast.LENGTH_LONG).show()
    }

    /**
     * onResume calls this after the permission screen. It does nothing unless a saved download
     * exists and has succeeded.
     */
    fun installIfDownloadFinished() {
        val downloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
        val versionCode = preferences.getInt(KEY_DOWNLOAD_VERSION, -1)
        if (downloadId >= 0 && downloadSnapshot(downloadId).status == DownloadManager.STATUS_SUCCESSFUL) {
            onStateChanged(UpdateDownloadState.ReadyToInstall)
            installDownloaded(downloadId, versionCode)
        }
    }

    fun resumeTracking() {
        val downloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
        val versionCode = preferences.getInt(KEY_DOWNLOAD_VERSION, -1)
        if (downloadId < 0) return
        // Pending downloads of the installed version or older are treated as stale.
        if (versionCode <= installedVersionCode(activity)) {
            clearPendingDownload(removeDownload = true)
            return
        }
        when (downloadSnapshot(downloadId).status) {
            DownloadManager.STATUS_PENDING,
            DownloadManager.STATUS_RUNNING,
            DownloadManager.STATUS_PAUSED,
            -> trackProgress(downloadId)
            // Unlike downloadOrInstall and the polling loop, a finished download found here only
            // reports ReadyToInstall and does not launch the installer.
            DownloadManager.STATUS_SUCCESSFUL -> onStateChanged(UpdateDownloadState.ReadyToInstall)
            else -> {
                clearPendingDownload(removeDownload = true)
                onStateChanged(UpdateDownloadState.Failed)
            }
        }
    }

    fun stopTracking() {
        // Only cancels polling and keeps the saved download, so resumeTracking can pick it up
        // again.
        progressJob?.cancel()
        progressJob = null
    }

    fun onResume() {
        if (!returningFromInstallPermission) return
        returningFromInstallPermission = false
        // Permission is checked again because the user may return without granting it. In that
        // case nothing happens, and the flag is already reset.
        if (activity.packageManager.canRequestPackageInstalls()) {
            installIfDownloadFinished()
        }
    }

    private fun installDownloaded(downloadId: Long, expectedVersionCode: Int) {
        // A mismatched or unreadable archive is deleted together with the saved state, so the next
        // downloadOrInstall starts over.
        if (!downloadMatches(downloadId, expectedVersionCode)) {
            clearPendingDownload(removeDownload = true)
            onStateChanged(UpdateDownloadState.Failed)
            Toast.makeText(activity, "古い更新ファイルを消しました。もう一度ダウンロードしてください。", Toast.LENGTH_LONG).show()
            return
        }
        if (!activity.packageManager.canRequestPackageInstalls()) {
            returningFromInstallPermission = true
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
            return
        }
        // If DownloadManager gives no URI for the file, this returns silently and leaves the saved
        // state in place.
        val uri = downloads.getUriForDownloadedFile(downloadId) ?: return
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME_TYPE)
            // NEW_TASK starts the installer in its own task, and the read grant lets it open the
            // content URI that DownloadManager returned.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(intent)
    }

    private fun trackProgress(downloadId: Long) {
        // A second call while polling is active is ignored, even if it passes a different id.
        if (progressJob?.isActive == true) return
        progressJob = activity.lifecycleScope.launch {
            while (isActive) {
                // Only the query runs on the IO dispatcher. The callbacks and installDownloaded
                // run back on lifecycleScope's main dispatcher.
                val snapshot = withContext(Dispatchers.IO) { downloadSnapshot(downloadId) }
                when (snapshot.status) {
                    DownloadManager.STATUS_PENDING,
                    DownloadManager.STATUS_RUNNING,
                    DownloadManager.STATUS_PAUSED,
                    -> onStateChanged(UpdateDownloadState.Downloading(snapshot.percent))
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        onStateChanged(UpdateDownloadState.ReadyToInstall)
                        // The expected version is read from preferences when the download
                        // completes, not captured when polling started.
                        installDownloaded(
                            downloadId,
                            preferences.getInt(KEY_DOWNLOAD_VERSION, -1),
                        )
                        return@launch
                    }
                    else -> {
                        // clearPendingDownload cancels progressJob, which is this coroutine, and
                        // return@launch then leaves the loop.
                        clearPendingDownload(removeDownload = true)
                        onStateChanged(UpdateDownloadState.Failed)
                        return@launch
                    }
                }
                delay(500)
            }
        }
    }

    private fun downloadSnapshot(downloadId: Long): DownloadSnapshot {
        val cursor = downloads.query(DownloadManager.Query().setFilterById(downloadId))
            ?: return DownloadSnapshot(-1, null)
        return cursor.use {
            if (!it.moveToFirst()) return@use DownloadSnapshot(-1, null)
            val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val soFar = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            // The percent is null when the total size is not positive. For example, 3,000,000 of
            // 12,000,000 bytes gives 25, and the result is clamped to 0..100.
            val percent = if (total > 0) ((soFar.toDouble() / total) * 100).roundToInt().coerceIn(0, 100) else null
            DownloadSnapshot(status, percent)
        }
    }

    private fun downloadMatches(downloadId: Long, expectedVersionCode: Int): Boolean {
        // As in resumeTracking, saved versions of the installed version or older never match.
        if (expectedVersionCode <= installedVersionCode(activity)) return false
        // Parses the APK file on disk, so the check uses the archive's own package name and
        // version code rather than only the saved values.
        val cursor = downloads.query(DownloadManager.Query().setFilterById(downloadId)) ?: return false
        val localUri = cursor.use {
            if (!it.moveToFirst()) return@use null
            it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
        } ?: return false
        val path = Uri.parse(localUri).path ?: return false
        val packageInfo = activity.packageManager.getPackageArchiveInfo(
            path,
            PackageManager.GET_META_DATA,
        ) ?: return false
        // longVersionCode exists only from API 28, so older versions fall back to the int
        // versionCode.
        val packageVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        // Example: with 42 saved and 41 installed, an archive of this package at version 42
        // matches. One at 43, or one with another package name, does not.
        return packageInfo.packageName == activity.packageName && packageVersion == expectedVersionCode.toLong()
    }

    /**
     * Every caller in this class passes true, which also removes the DownloadManager entry and its
     * downloaded file.
     */
    private fun clearPendingDownload(removeDownload: Boolean = false) {
        val downloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
        // Cancelling first keeps the polling loop from reporting on an id that is about to be
        // removed.
        progressJob?.cancel()
        progressJob = null
        if (removeDownload && downloadId >= 0) {
            downloads.remove(downloadId)
        }
        preferences.edit {
            remove(KEY_DOWNLOAD_ID)
            remove(KEY_DOWNLOAD_VERSION)
        }
    }

    /**
     * status holds a DownloadManager STATUS_ value, or -1 when no row was found.
     */
    private data class DownloadSnapshot(val status: Int, val percent: Int?)

    private companion object {
        const val KEY_DOWNLOAD_ID = "pending_download_id"
        const val KEY_DOWNLOAD_VERSION = "pending_download_version"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
