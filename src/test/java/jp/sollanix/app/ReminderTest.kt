package jp.sollanix.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import jp.sollanix.app.learning.LearningReminderReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The daily study reminder. */
class ReminderTest : AppTest() {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun reminderAlarm() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .single { shadowOf(it.operation).savedIntent.component?.className == LearningReminderReceiver::class.java.name }

    @Test
    fun schedulesTheChosenTimeAndTheNoticeOpensTheLearnTab() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        click("わたし")
        type("時", "7")
        type("分", "30")
        click("リマインダーを保存")
        waitFor("学習リマインダー 07:30")
        val alarm = reminderAlarm()
        val trigger = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(7 to 30, trigger.get(Calendar.HOUR_OF_DAY) to trigger.get(Calendar.MINUTE))
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)

        alarm.operation!!.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val intent = shadowOf(notice.contentIntent).savedIntent
        assertTrue(intent.getBooleanExtra(MainActivity.EXTRA_OPEN_LEARNING, false))

        relaunch(intent)
        waitFor("今日の学習")
        click("わたし")
        waitFor("学習リマインダー 07:30")
    }
}
