/*
 * Building an instance sets up notifications. The constructor reads the channel id from string
 * resources into the shared GENERAL_CHANNEL_ID and, on API 26 and up, registers the general
 * channel. NotificationPublisher builds one before it posts, because reading the lateinit id
 * before any instance exists throws.
 */
package com.welderix.appifix.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi
import com.welderix.appifix.R

class NotificationUtils(base: Context) : ContextWrapper(base) {

    private var mManager: NotificationManager? = null

    /**
     * Fetches the system NotificationManager on first access and caches it for later calls.
     */
    private val manager: NotificationManager?
        get() {
            if (mManager == null) {
                mManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            return mManager
        }

    init {
        GENERAL_CHANNEL_ID = base.getString(R.string.default_notification_channel_id)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createChannels()
        }
    }

    // Create channels
    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun createChannels() {

        // create android channel
        val generalChannel = NotificationChannel(GENERAL_CHANNEL_ID, GENERAL_CHANNEL_NAME, NotificationManager.IMPORTANCE_MAX)
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        generalChannel.description = "General settings"
        generalChannel.enableVibration(true)
        generalChannel.enableLights(true)
        generalChannel.lightColor = Color.BLUE
        // Timings are in milliseconds and alternate off and on: start at once, vibrate 1 s, pause
        // 0.5 s, vibrate 1 s.
        generalChannel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)

        // Android treats a repeat call with an existing id as an update, so building many
        // instances does not add channels.
        manager!!.createNotificationChannel(generalChannel)

    }

    companion object {

        // Channels
        lateinit var GENERAL_CHANNEL_ID: String
        const val GENERAL_CHANNEL_NAME = "General Appifix"
    }
}
