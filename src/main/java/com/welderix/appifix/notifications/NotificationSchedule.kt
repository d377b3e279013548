package com.welderix.appifix.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.welderix.appifix.activities.client.ClientRequestListActivity

/**
 * Worker enqueued by NotificationReceiver. It reads the title, body and id that the receiver put
 * in its input data and posts the notification.
 */
class NotificationSchedule(
        var context: Context,
        var params: WorkerParameters
) : Worker(context, params){
    override fun doWork(): Result {
        System.out.println("worker")
        val title = params.inputData.getString("title")
        val body = params.inputData.getString("body")
        val id = params.inputData.getInt("id", 0)
        val notificationIntent = Intent(context, ClientRequestListActivity::class.java)
        // A tap always opens ClientRequestListActivity. The request code is the notification id, as
        // in NotificationService, so each notification has its own one-shot PendingIntent.
        val pendingIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_ONE_SHOT)
        val notificationPublisher = NotificationPublisher.getInstance()
        notificationPublisher.sendNotification(context, pendingIntent, title, body, id)

        return Result.success()
    }


}
