/*
 * Feeds data messages straight to MyFirebaseService.onMessageReceived and checks what the
 * notification manager then holds. The message type chooses the screen the tap opens, and the
 * request is parsed from the JSON array under solicitud and travels in the tap intent. A message
 * lacking a type, or carrying an empty or broken array, is still posted. onNewToken must send the
 * token to the backend record of whichever user is signed in.
 */
package com.welderix.appifix

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.welderix.appifix.activities.SplashScreenActivity
import com.welderix.appifix.activities.client.ClientRequestListActivity
import com.welderix.appifix.activities.provider.DashboardActivityP
import com.welderix.appifix.activities.provider.FeedbackActivity
import com.welderix.appifix.activities.provider.OpportunitiesActivity
import com.welderix.appifix.activities.provider.OpportunityDetailsActivity
import com.welderix.appifix.models.Request
import com.welderix.appifix.notifications.MyFirebaseService
import com.welderix.appifix.start.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    /**
     * Each push uses a newly created service, so no state carries over between pushes.
     */
    private fun service() = Robolectric.buildService(MyFirebaseService::class.java).create().get()

    @Test // job 22: a push posts a notification whose intent opens the screen of its type, with the request
    fun pushRoutesByType() {
        val manager = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        val routes = mapOf("addSolicitudUsr" to ClientRequestListActivity::class.java,
                "addSolicitudPro" to OpportunityDetailsActivity::class.java, "endSolicitud" to FeedbackActivity::class.java,
                "addSolicitud" to OpportunitiesActivity::class.java, "adminNotification" to DashboardActivityP::class.java)
        fun push(type: String, id: String) = service().onMessageReceived(RemoteMessage(mapOf("type" to type,
                "title" to "Appifix", "body" to type, "solicitud" to """[{"id":"$id","dispositivo":"iPhone"}]""")))
        // Reads the Request serialized into the tap intent of the one current notification.
        fun requestOpened() = (shadowOf(manager.allNotifications.single().contentIntent).savedIntent
                .getSerializableExtra(ClientRequestListActivity.EXTRA_REQUEST) as Request).id
        for ((type, target) in routes) {
            push(type, "7")
            // single() holds after every push, so each new notification replaces the previous one
            // instead of stacking.
            val notification = manager.allNotifications.single()
            assertEquals(type, notification.extras.getString(Notification.EXTRA_TEXT))
            val intent = shadowOf(notification.contentIntent).savedIntent
            assertEquals(target.name, intent.component!!.className)
            // Only this type's intent is checked for the parsed request id.
            if (type == "addSolicitudUsr") assertEquals("7", requestOpened())
        }
        // A second push of one type, while the first is untapped, opens its own request
        push("addSolicitudUsr", "8")
        // If the replaced notification had kept its old intent extras, this would still read 7.
        assertEquals("8", requestOpened())
    }

    @Test // job 22: a push without a type, or with an empty or malformed request, is still shown
    fun pushWithoutTypeOrRequest() {
        val manager = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        // With no type the tap falls back to the splash; the empty array and the unclosed [{ still
        // route by their type.
        for ((data, target) in listOf(mapOf("body" to "a") to SplashScreenActivity::class.java,
                mapOf("body" to "b", "type" to "addSolicitudUsr", "solicitud" to "[]") to ClientRequestListActivity::class.java,
                mapOf("body" to "c", "type" to "endSolicitud", "solicitud" to "[{") to FeedbackActivity::class.java)) {
            service().onMessageReceived(RemoteMessage(data))
            val notification = manager.allNotifications.single()
            assertEquals(data["body"], notification.extras.getString(Notification.EXTRA_TEXT))
            assertEquals(target.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        }
    }

    @Test // job 22: a new token reaches the backend for a logged-in client and provider
    fun newTokenIsSent() {
        val client = loginClient()
        service().onNewToken("token-client")
        Host.settle()
        assertEquals("token-client", post("getUsr", "id" to client.id).asJsonArray[0].asJsonObject["token_app"].asString)
        // Signing in the provider replaces the client's session, so the second token must land on
        // the provider record.
        val provider = loginProvider()
        service().onNewToken("token-provider")
        Host.settle()
        assertEquals("token-provider", post("getUsrPro", "id" to provider.id).asJsonArray[0].asJsonObject["token_app"].asString)
    }
}
