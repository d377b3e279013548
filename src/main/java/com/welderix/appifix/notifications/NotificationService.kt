/*
 * Started service that posts one notification at once from its start intent's title, body and id
 * extras. A tap opens ClientRequestListActivity through a one-shot PendingIntent whose request
 * code is that id.
 */
package com.welderix.appifix.notifications

import android.app.IntentService
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.welderix.appifix.activities.client.ClientRequestListActivity

class NotificationService : IntentService("NotificationService") {
    override fun onHandleIntent(intent: Intent?) {
        TODO("Not yet implemented")
    }
    /**
     * All the work runs here, on the main thread, and super is not called.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val LOG_TAG = "NotificationService"
        Log.i(LOG_TAG, "onStart")
        val title = intent?.extras?.getString("title")
        val body = intent?.extras?.getString("body")
        val id = intent?.extras?.getInt("id", 0) ?: 0
        val notificationIntent = Intent(this, ClientRequestListActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_ONE_SHOT)
        val np = NotificationPublisher.getInstance()
        np.sendNotification(this,pendingIntent,title,body,id)
        // stopSelf(startId) stops the service only if no later start has arrived; START_NOT_STICKY
        // keeps the system from restarting it after it is killed.
        stopSelf(startId)
        return Service.START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
