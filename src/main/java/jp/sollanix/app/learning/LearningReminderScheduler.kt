/*
 * Arms a daily alarm at the stored reminder time. scheduleCurrent reads
 * LearningReminderSettingsStore, works out the next occurrence of that time and registers an
 * inexact repeating broadcast. LearningReminderReceiver then hands each delivery to
 * LearningReminderNotifier.show.
 */
package jp.sollanix.app.learning

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.Calendar

object LearningReminderScheduler {
    /**
     * Sets the daily reminder at the stored time. The PendingIntent is the same every time, so a
     * new schedule replaces the earlier one.
     */
    fun scheduleCurrent(context: Context) {
        val settings = LearningReminderSettingsStore(context).read()
        // Example with a stored time of 20:00: at 21:30 it gives 20:00 tomorrow, and at 19:00 it
        // gives 20:00 today. Exactly 20:00:00.000 also counts as past.
        val next = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, settings.hour)
            set(Calendar.MINUTE, settings.minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // A time already past today is set for tomorrow.
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, LearningReminderReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Inexact repeating lets the system shift each delivery. RTC_WAKEUP wakes the device, and
        // the one-day interval counts from the first trigger.
        context.getSystemService(AlarmManager::class.java).setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            next.timeInMillis,
            AlarmManager.INTERVAL_DAY,
            pendingIntent,
        )
    }
}

/** Declared in the manifest; posts the reminder when the alarm fires. */
class LearningReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LearningReminderNotifier.show(context)
    }
}
