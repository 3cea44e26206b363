/*
 * At process start, creates the update and learning-reminder notification channels and schedules
 * both background jobs, each channel created before its scheduler runs.
 */
package jp.sollanix.app

import android.app.Application
import jp.sollanix.app.learning.LearningReminderNotifier
import jp.sollanix.app.learning.LearningReminderScheduler
import jp.sollanix.app.update.AndroidUpdateScheduler
import jp.sollanix.app.update.UpdateNotifier

class BiyoriApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Android 8+ drops notifications posted to a channel that does not exist yet.
        UpdateNotifier.createChannel(this)
        AndroidUpdateScheduler.schedule(this)
        LearningReminderNotifier.createChannel(this)
        LearningReminderScheduler.scheduleCurrent(this)
    }
}
