/*
 * Turns an alarm broadcast from NotificationPublisher.scheduleNotification into a one-time
 * WorkManager job. The title, body and id extras are copied into the work input under the same
 * keys, which NotificationSchedule reads to post the notification.
 */
package com.welderix.appifix.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val TAG = "NotificationReciever"
        Log.i(TAG, "onRecieve")
        println("on Recieve")
        val title = intent.extras?.getString("title")
        val body = intent.extras?.getString("body")
        // With no extras or no id, this falls back to 0, which then becomes the work tag and the
        // notification id.
        val id = intent.extras?.getInt("id", 0) ?: 0

        val data = Data.Builder().putString("body", body)
        data.putString("title", title)
        data.putInt("id", id)

        // The job starts about one second after the broadcast and is tagged with the id as text;
        // for example, id 7 gives tag "7".
        val worker = OneTimeWorkRequest.Builder(NotificationSchedule::class.java)
                .setInitialDelay(1000, TimeUnit.MILLISECONDS)
                .setInputData(data.build())
                .addTag(id.toString())

        // setTriggerContentMaxDelay exists only from API 24, so older devices get an empty
        // constraint set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            worker.setConstraints(
                    Constraints.Builder()
                            .setTriggerContentMaxDelay(1000, TimeUnit.MILLISECONDS)
                            .build())
        } else {
            worker.setConstraints(
                    Constraints.Builder()
                            .build())
        }

        val workRequest: OneTimeWorkRequest = worker.build();
        WorkManager.getInstance().beginWith(workRequest).enqueue()
    }

    companion object {
        var NOTIFICATION_ID = "notification_id"
        var NOTIFICATION = "notification"
    }

}
