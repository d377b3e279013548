package com.welderix.appifix.notifications

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.welderix.appifix.R
import com.welderix.appifix.activities.SplashScreenActivity
import com.welderix.appifix.helpers.handleIntent
import com.welderix.appifix.models.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds and posts the app's notifications, both from push messages and from alarms scheduled
 * through NotificationReceiver.
 */
class NotificationPublisher {

     companion object {
         /**
          * 24 * 60 * 60 * 1000 milliseconds, one day.
          */
         val dayInMillis = 86400000L
        private var shared: NotificationPublisher? = null

        /**
         * Creates the shared instance on the first call and returns that same instance afterwards.
         */
        fun getInstance() : NotificationPublisher {
            if (shared == null) {
                shared= NotificationPublisher()
            }
            return shared!!
        }
    }

    /**
     * The message data is read for a "type" string and a "solicitud" string holding a JSON array;
     * the first element of that array becomes the Request.
     */
    fun showNotification(context: Context, message: RemoteMessage? ) {
        NotificationUtils(context)
        val json = Gson().fromJson(Gson().toJson(message?.getData()), JsonObject::class.java)
        val notification = message?.notification
        var req = Request()
        // A missing "solicitud" key throws JSONException, and an empty or malformed array a runtime
        // exception; both are caught, so req stays the default Request() and the notification is
        // still shown.
        try {
        val dataToJson = JSONObject(message?.getData() as Map<*, *>)
        val nodeArray = Gson().fromJson(dataToJson.getString("solicitud"), JsonArray::class.java)

        req= Gson().fromJson(nodeArray[0], Request::class.java)
        } catch (e: RuntimeException) {
            println(e)
        } catch (e: JSONException) {
            println(e)
        }

        // A message without "type", or with a type handleIntent does not know, opens the app's
        // launch screen.
        val type = json.get("type")?.asString.orEmpty()

        val intent = context.handleIntent(type , req) ?: Intent(context, SplashScreenActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)


        // The request code is the push's notification ID (1, see publish), so no other notification
        // shares this one-shot PendingIntent; FLAG_UPDATE_CURRENT gives it this push's extras.
        val pendingIntent = PendingIntent.getActivity(
            context, /* Request code */ 1,
            intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        publish(notificationManager, context,pendingIntent , NotificationUtils.GENERAL_CHANNEL_ID, notification?.title, notification?.body)

    }

    /**
     * Always posts with notification ID 1, so each new push replaces the previous one still on
     * screen.
     */
    private fun publish(notificationManager: NotificationManager, context: Context, pendingIntent: PendingIntent, channelId: String, title: String?, body: String? ) {

        notificationManager
            .notify(
                /* ID of notification */ 1,
                NotificationCompat.Builder(context, channelId)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setChannelId(NotificationUtils.GENERAL_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(pendingIntent)
                    .build())
    }

    /**
     * delay is counted from now in milliseconds; for example, passing dayInMillis fires 24 hours
     * later. notificationId is also the broadcast request code, so scheduling the same id again
     * replaces the earlier alarm and its extras.
     */
    fun scheduleNotification(context: Context, delay: Long, notificationId: Int, title: String? , body: String?) {//delay is after how much time(in millis) from current time you want to schedule the notification
        val notificationIntent = Intent(context, NotificationReceiver::class.java)
        notificationIntent.putExtra("body", body)
        notificationIntent.putExtra("title", title)
        notificationIntent.putExtra("id", notificationId)
        val pendingIntent = PendingIntent.getBroadcast(context, notificationId , notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent)
        println("notification scheduled")
    }

    /**
     * Unlike publish, the caller picks the ID, so notifications with different ids stack instead
     * of replacing each other.
     */
    fun sendNotification(context: Context, pendingIntent: PendingIntent, title: String?, body: String?, id: Int) {
        NotificationUtils(context)
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager
            .notify(
                /* ID of notification */ id,
                NotificationCompat.Builder(context, NotificationUtils.GENERAL_CHANNEL_ID)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setChannelId(NotificationUtils.GENERAL_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(pendingIntent)
                    .build())
        println("notification sent")
    }

    /**
     * The Intent matches the one built in scheduleNotification by component and request code.
     * Extras take no part in the match, so this finds that alarm and cancels it.
     */
    fun cancelNotification(context: Context, notificationId: Int) {
        val notificationIntent = Intent(context, NotificationReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context.applicationContext, notificationId, notificationIntent, 0)
        val alarmManager = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel()

    }

}
