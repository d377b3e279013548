/*
 * Follows a reminder through the platform: NotificationPublisher sets an alarm, the test fires it,
 * the resulting job is started by its work spec id, and the notification appears under the id
 * given when scheduling. These steps complete asynchronously, so waitFor polls for each one. The
 * second test starts NotificationService directly.
 */
package com.welderix.appifix

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.welderix.appifix.activities.client.ClientRequestListActivity
import com.welderix.appifix.notifications.NotificationPublisher
import com.welderix.appifix.notifications.NotificationService
import com.welderix.appifix.start.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ReminderTest : AppTest() {
    private val manager get() = shadowOf(Host.app.getSystemService(NotificationManager::class.java))

    /**
     * Tries up to 500 times, idling the main looper and sleeping 10 ms between tries, so it gives
     * up after about 5 seconds. It returns the first non-null value.
     */
    private fun <T> waitFor(get: () -> T?): T {
        repeat(500) { get()?.let { return it }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    @Test // job 23: alarm, NotificationReceiver, WorkManager, NotificationSchedule, notification; a cancelled reminder is gone;
    // each reminder's tap works
    fun reminderChain() {
        val publisher = NotificationPublisher.getInstance()
        // 180000 ms is three minutes. The id becomes both the alarm's request code and the
        // notification id.
        publisher.scheduleNotification(Host.app, 180000, 41, "iPhone - hoy", "Sin interesados")
        publisher.scheduleNotification(Host.app, 180000, 42, "Mac - hoy", "Sin interesados")
        // Cancelling 42 must remove its alarm, which single() below checks.
        publisher.cancelNotification(Host.app, 42)
        val alarms = shadowOf(Host.app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        // The window allows for time passing between scheduling and this check.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 170000..180000)
        alarms.fireAlarm(alarm)
        val jobs = Host.app.getSystemService(JobScheduler::class.java)
        val job = waitFor { jobs.allPendingJobs.firstOrNull() }
        (WorkManager.getInstance(Host.app) as WorkManagerImpl).startWork(job.extras.getString("EXTRA_WORK_SPEC_ID"))
        val notification = waitFor { manager.getNotification(41) }
        assertEquals("iPhone - hoy", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(ClientRequestListActivity::class.java.name,
                shadowOf(notification.contentIntent).savedIntent.component!!.className)
        publisher.scheduleNotification(Host.app, 180000, 43, "Mac - hoy", "Sin interesados")
        // The alarm is picked by request code, since earlier alarms may still be listed.
        alarms.fireAlarm(alarms.scheduledAlarms.single { it.operation?.let { op -> shadowOf(op).requestCode } == 43 })
        val second = waitFor { jobs.allPendingJobs.firstOrNull { it.id != job.id } }
        (WorkManager.getInstance(Host.app) as WorkManagerImpl).startWork(second.extras.getString("EXTRA_WORK_SPEC_ID"))
        val other = waitFor { manager.getNotification(43) }
        // send throws if an intent was cancelled, so both taps must still be live.
        notification.contentIntent.send()
        other.contentIntent.send()
    }

    @Test // job 23: NotificationService, when started, posts its notification and stops; each notification's tap works
    fun serviceNotifies() {
        for (id in 9..10) {
            val intent = Intent().putExtra("title", "Recordatorio").putExtra("body", "Tu solicitud").putExtra("id", id)
            val service = Robolectric.buildService(NotificationService::class.java, intent).create().startCommand(0, 0).get()
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
        assertEquals("Tu solicitud", manager.getNotification(9).extras.getString(Notification.EXTRA_TEXT))
        for (id in 9..10) manager.getNotification(id).contentIntent.send()
    }
}
