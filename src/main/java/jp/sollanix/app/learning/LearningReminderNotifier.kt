/*
 * Posts the daily study reminder. show checks the notification permission, makes sure the channel
 * exists, then posts one notification whose tap opens MainActivity. LearningReminderReceiver calls
 * show each time the scheduled alarm fires.
 */
package jp.sollanix.app.learning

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

object LearningReminderNotifier {
    private const val CHANNEL_ID = "learning_reminder"
    private const val NOTIFICATION_ID = 2024

    /**
     * Creating a channel whose ID already exists leaves its importance unchanged, so show can call
     * this before every post without resetting what the user set.
     */
    fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "学習リマインダー",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "毎日の学習の時間をお知らせします"
        }
        manager.createNotificationChannel(channel)
    }

    /** Tapping the reminder opens MainActivity on the 学ぶ tab. */
    fun show(context: Context) {
        // Before Android 13, posting needs no runtime permission. From 13 on, a denied
        // POST_NOTIFICATIONS makes show return without posting anything.
        val canPost = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        if (!canPost) return

        createChannel(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK lets a non-activity context, such as the alarm receiver, start the
            // activity. CLEAR_TOP reuses a running MainActivity by removing the activities above
            // it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(MainActivity.EXTRA_OPEN_LEARNING, true)
        }
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each post.
        val pendingIntent = PendingIntent.getActivity(
            context,
            1,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("今日の学習の時間です")
            .setContentText("ちゅうごくご日和で今日のことばを学びましょう。")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // NOTIFICATION_ID is fixed, so a new reminder replaces one still on screen instead of
        // stacking beside it.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }
}
