/*
 * Handles Firebase Cloud Messaging callbacks: every incoming push goes to the shared
 * NotificationPublisher to be shown, and each new device token is logged.
 */
package com.welderix.appifix.notifications

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.welderix.appifix.helpers.SessionManager

class MyFirebaseService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        NotificationPublisher.getInstance().showNotification(this,  message )
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FIREBASE SERVICE ", "NEW TOKEN $token")
        // A token issued while no user is logged in is only logged here and never reaches
        // SessionManager.sendFBToken.
        if(!SessionManager.session(this).isLoggedIn()) return
            SessionManager.session(this).sendFBToken(token)
    }
}
