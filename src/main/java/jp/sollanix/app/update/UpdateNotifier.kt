/*
 * Posts and clears one app-update notification on its own channel. show returns early when
 * notifications are not permitted, otherwise makes sure the channel exists and builds a
 * notification whose tap reopens MainActivity with an update-check extra. A required update gives
 * a sticky, high-priority notification; an optional one can be dismissed. One fixed ID means each
 * show replaces the last notification, and cancel removes it.
 */
package jp.sollanix.app.update

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import jp.sollanix.app.MainActivity
import jp.sollanix.app.data.AndroidUpdate
import jp.sollanix.app.data.UpdateRequirement

object UpdateNotifier {
    private const val CHANNEL_ID = "app_updates"
    private const val NOTIFICATION_ID = 3107

    /**
     * Re-creating a channel with an existing ID only refreshes its name and description, so show
     * calls this before every post.
     */
    fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "アプリの更新",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "ちゅうごくご日和の新しいバージョンをお知らせします"
        }
        manager.createNotificationChannel(channel)
    }

    fun show(
        context: Context,
        update: AndroidUpdate,
        requirement: UpdateRequirement
    ) {
        // Below Android 13 no runtime permission is needed; from Android 13 on, POST_NOTIFICATIONS
        // must be granted or nothing is posted.
        val canPost = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        if (!canPost) return

        createChannel(context)
        // CLEAR_TOP brings back an existing MainActivity instead of stacking a new one.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(MainActivity.EXTRA_CHECK_FOR_UPDATE, true)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each post.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val isRequired = requirement == UpdateRequirement.REQUIRED
        // A required update is ongoing and not auto-cancelled, so it cannot be swiped away. Blank
        // release notes fall back to the install text.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(if (isRequired) "アプリの更新が必要です" else "新しいバージョンがあります")
            .setContentText("ちゅうごくご日和 ${update.latestVersionName} をインストールできます。")
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    update.releaseNotes.ifBlank {
                        "ちゅうごくご日和 ${update.latestVersionName} をインストールできます。"
                    }
                )
            )
            .setContentIntent(pendingIntent)
            .setAutoCancel(!isRequired)
            .setOngoing(isRequired)
            .setPriority(if (isRequired) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    fun cancel(context: Context) {
        // This also removes an ongoing required-update notification.
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }
}
