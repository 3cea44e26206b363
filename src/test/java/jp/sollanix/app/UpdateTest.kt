/*
 * Drives the app's update flow against a local server started with update arguments, and checks
 * the results through the Compose UI, Robolectric shadows and shared preferences. Tests switch
 * between an optional and a required update by restarting the server with extra arguments. They
 * move download status by hand on shadow requests and advance the main looper so polling and
 * background work run. QueuedDownloads replaces the download manager shadow in the tests that
 * download, so a fresh request starts out pending.
 */
package jp.sollanix.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import jp.sollanix.app.update.UpdateCheckReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager

/**
 * Latest code 18 with no --min-code makes the update optional; tests add --min-code to make it
 * required.
 */
private val OPTIONAL = listOf("--latest-code", "18", "--latest-name", "1.0.18", "--notes", "例文が増えました")

/** The update prompt, the download, the background check and the permission prompt. */
class UpdateTest : AppTest() {
    private val app: Application = ApplicationProvider.getApplicationContext()
    override val serverArgs = OPTIONAL

    // Built from the same system property as the URL asserted in the download test, so both name
    // the APK for 1.0.18.
    private fun apkUrl() = "${System.getProperty("biyori.server.url")}/downloads/biyori-1.0.18.apk"

    @Test
    fun optionalUpdateCanBePutOff() {
        launch()
        waitFor("新しいバージョン 1.0.18")
        waitFor("例文が増えました")
        click("あとで")
        waitGone("新しいバージョン 1.0.18")
    }

    @Test
    @Config(shadows = [QueuedDownloads::class])
    fun updateButtonDownloadsTheApkAndThePromptShowsItsProgress() {
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        launch()
        click("更新する")
        // Index 0 is the first request enqueued, which is the one the update button made.
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("${System.getProperty("biyori.server.url")}/downloads/biyori-1.0.18.apk", request.uri.toString())
        request.status = DownloadManager.STATUS_RUNNING
        // 512 of 2048 bytes is 512 / 2048 = 0.25, which the prompt must show as 25%.
        request.totalSize = 2048
        request.bytesSoFar = 512
        awaitPolled("ダウンロード中 25%")
        request.status = DownloadManager.STATUS_FAILED
        awaitPolled("ダウンロードに失敗しました")
        click("もう一度")
        // Retrying enqueues a second request, index 1, for the same APK URI.
        assertEquals(request.uri, shadowOf(downloads.getRequest(1)).uri)
    }

    /** The installer polls the download every 500 ms. */
    private fun awaitPolled(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun requiredUpdateCannotBePutOff() {
        // A minimum code of 18 equals the latest code, so skipping is not allowed and the put-off
        // button must be absent.
        restartServer(OPTIONAL + listOf("--min-code", "18"))
        launch()
        waitFor("この更新は必須です")
        compose.onAllNodes(hasText("あとで")).assertCountEquals(0)
    }

    @Test
    fun requirementFollowsTheInstalledVersion() {
        // Installed code 16 is below the minimum of 17, so the update is required even though the
        // latest code, 18, is higher still.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 16
        restartServer(OPTIONAL + listOf("--min-code", "17"))
        launch()
        waitFor("この更新は必須です")
    }

    @Test
    @Config(shadows = [QueuedDownloads::class])
    fun aDownloadOfTheInstalledVersionIsDroppedAtStart() {
        // The recorded pending download is for version 18, which is already installed, so launch
        // must forget it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 18
        val downloadId = app.getSystemService(DownloadManager::class.java).enqueue(DownloadManager.Request(Uri.parse(apkUrl())))
        // Preference file and key names must match the ones the app reads, or the test sets up
        // nothing.
        val preferences = app.getSharedPreferences("biyori_updates", Context.MODE_PRIVATE)
        preferences.edit { putLong("pending_download_id", downloadId).putInt("pending_download_version", 18) }
        launch()
        assertFalse(preferences.contains("pending_download_id"))
    }

    @Test
    fun backgroundCheckPostsAndClearsTheNoticeWhichRechecks() {
        // Granted up front so the background check is able to post its notice.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        restartServer(emptyList())
        val scenario = launch()
        waitFor("ユーザー名またはメール")
        // single fails if no alarm, or more than one, targets UpdateCheckReceiver.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.component?.className == UpdateCheckReceiver::class.java.name }
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        restartServer()
        // Sending the alarm's PendingIntent runs the receiver as if the alarm had fired.
        alarm.operation!!.send()
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); notices.allNotifications.isNotEmpty() }
        // Posting the notice does not by itself open the in-app prompt.
        compose.onAllNodes(hasText("新しいバージョン 1.0.18")).assertCountEquals(0)
        // Tapping the notice brings the running app to the front and makes it check again.
        val intent = shadowOf(notices.allNotifications.single().contentIntent).savedIntent
        // Hands the notice's intent to the activity already running, as a tap would.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        waitFor("新しいバージョン 1.0.18")

        // Once the server offers nothing, the next check must remove the notice.
        restartServer(emptyList())
        alarm.operation!!.send()
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); notices.allNotifications.isEmpty() }
    }

    @Test
    fun asksForTheNotificationPermissionOnlyOnce() {
        launch().onActivity {
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
        // A second launch requests no permission at all.
        relaunch().onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
    }
}

/** Robolectric's download manager, with a new download queued rather than in no known state. */
@Implements(DownloadManager::class)
class QueuedDownloads : ShadowDownloadManager() {
    /**
     * Status is set after super.enqueue has registered the request and returned its id.
     */
    @Implementation
    public override fun enqueue(request: DownloadManager.Request): Long =
        super.enqueue(request).also { shadowOf(request).status = DownloadManager.STATUS_PENDING }
}
