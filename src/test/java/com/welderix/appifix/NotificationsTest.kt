/*
 * Checks the notification list for each user type. A client sees an item for a provider's
 * interest; tapping it records the notification id in the readNotifications set of the preferences
 * file and opens the request list. A provider sees another client's new request as a pink unread
 * card that turns white when tapped and opens opportunities.
 */
package com.welderix.appifix

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.welderix.appifix.activities.NotificationsActivity
import com.welderix.appifix.activities.client.ClientRequestListActivity
import com.welderix.appifix.activities.client.DashboardActivityC
import com.welderix.appifix.activities.provider.OpportunitiesActivity
import com.welderix.appifix.client.interested
import com.welderix.appifix.client.request
import com.welderix.appifix.client.row
import com.welderix.appifix.start.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class NotificationsTest : AppTest() {
    /**
     * Returns null until something has been marked read, so an unread list never equals a set.
     */
    private fun read(n: NotificationsActivity) =
        n.getSharedPreferences("preferences", Context.MODE_PRIVATE).getStringSet("readNotifications", null)

    private fun first(n: NotificationsActivity) = row(n.findViewById<RecyclerView>(R.id.rvNotifications), 0)

    @Test // job 12
    fun clientNotificationListReadAndOpen() {
        val client = loginClient()
        interested(request(client), "Luis")
        val dash = Host.launch(DashboardActivityC::class.java)
        dash.findViewById<View>(R.id.cvNotifications).performClick()
        val n = Host.next(dash) as NotificationsActivity
        val item = first(n)
        assertEquals("Luis está interesado en tu solicitud", item.findViewById<TextView>(R.id.tvTitleItem).text)
        item.performClick()
        // The id comes from the backend's own list, so the stored set must hold exactly that one
        // id.
        val id = post("lstNotiUsr", "id" to client.id).asJsonArray[0].asJsonObject["idNot"].asString
        assertEquals(setOf(id), read(n))
        assertEquals(ClientRequestListActivity::class.java.name, shadowOf(n).nextStartedActivity.component!!.className)
    }

    @Test // job 12
    fun providerNotificationMarkedReadAndOpen() {
        loginProvider()
        val other = post("addUsrApp", "token" to UUID.randomUUID().toString(), "nombre" to "Eva", "email" to "eva@example.com",
            "tipo_login" to "GO").asJsonArray[0].asJsonObject["id"].asString
        // In Kotlin a $ followed by a digit is not a template, so pres is sent as the literal text
        // $0 - $500.
        post("addSolicitud", "id" to other, "idDis" to "2", "pres" to "$0 - $500", "descr" to "Sin señal")
        val n = Host.launch(NotificationsActivity::class.java)
        // Re-reads the first row each time, since the tap can rebind it.
        fun color() = first(n).findViewById<CardView>(R.id.cardView).cardBackgroundColor.defaultColor
        assertEquals(ContextCompat.getColor(n, R.color.pink_button_disable), color())
        first(n).performClick()
        assertEquals(ContextCompat.getColor(n, android.R.color.white), color())
        assertEquals(OpportunitiesActivity::class.java.name, shadowOf(n).nextStartedActivity.component!!.className)
    }
}
