/*
 * Checks the client dashboard against data seeded on the backend. Requests gain a provider through
 * the provider endpoints, and the dashboard is reached the way the app starts: from the splash
 * screen once the clock has moved 1000 ms. The second test makes today's requests look eight days
 * old by moving the default time zone ahead, then checks which requests notify and that a later
 * visit posts nothing new.
 */
package com.welderix.appifix

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.welderix.appifix.activities.NotificationsActivity
import com.welderix.appifix.activities.SplashScreenActivity
import com.welderix.appifix.activities.client.ClientRequestListActivity
import com.welderix.appifix.activities.client.DashboardActivityC
import com.welderix.appifix.start.Host
import kotlinx.android.synthetic.main.activity_dashboard_c.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.UUID

class ClientDashboardTest : AppTest() {
    /**
     * Fails with a ClassCastException if the splash opens any screen other than the client
     * dashboard.
     */
    private fun dashboard(): DashboardActivityC {
        val splash = Host.launch(SplashScreenActivity::class.java)
        Host.advance(1000)
        return Host.next(splash) as DashboardActivityC
    }

    /** A request of [clientId] that a provider has acquired; returns its id. */
    private fun requestWithProvider(clientId: String): String {
        val rid = post("addSolicitud", "id" to clientId, "idDis" to "2", "pres" to "500").asJsonArray[0].asJsonObject["id"].asString
        val pid = post("addUsrPro", "email" to "${UUID.randomUUID()}@example.com", "nombre" to "Pedro", "password" to "x")
                .asJsonArray[0].asJsonObject["id"].asString
        post("addCupon", "id" to pid, "cupon" to "BIENVENIDA")
        // Returns the request id, not the provider's, because notifications are posted under
        // request ids.
        post("addSolicitudUsr", "id" to pid, "idSol" to rid)
        return rid
    }

    // Job 5: name and notification count from getUsr; the drawer's items, share included
    @Test
    fun dashboardShowsProfileAndDrawer() {
        val user = loginClient("Berta")
        requestWithProvider(user.id)
        val dashboard = dashboard()
        assertEquals("Berta", dashboard.toolbar.title)
        assertEquals("1", dashboard.tvNotificationCount.text.toString())
        dashboard.onOptionsItemSelected(RoboMenuItem(R.id.iOpenDrawer))
        // The drawer opens with an animation: the clock is advanced, computeScroll moves the
        // drawer to its end position, and settle runs what remains before isDrawerOpen is asked.
        // Gravity 5 is Gravity.RIGHT.
        Host.advance(1000)
        dashboard.drawerLayout.computeScroll()
        Host.settle()
        assertTrue(dashboard.drawerLayout.isDrawerOpen(5))
        val menu = dashboard.navigationView.menu
        assertEquals(listOf(R.id.iDashboard, R.id.iNotifications, R.id.iProfile, R.id.iShare), (0 until menu.size()).map { menu.getItem(it).itemId })
        dashboard.navigationView.menu.performIdentifierAction(R.id.iNotifications, 0)
        assertEquals(NotificationsActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        dashboard.navigationView.menu.performIdentifierAction(R.id.iShare, 0)
        // Share starts a chooser, so the sent intent sits inside its EXTRA_INTENT extra.
        val share = shadowOf(dashboard).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("PlayStore"))
    }

    // Job 5: a request with providers notifies once a week old (seen from a zone 8 days ahead)
    @Test
    fun weekOldRequestWithProvidersNotifiesOnce() {
        val user = loginClient()
        val withProvider = requestWithProvider(user.id)
        val second = requestWithProvider(user.id)
        val without = post("addSolicitud", "id" to user.id, "idDis" to "1", "pres" to "90").asJsonArray[0].asJsonObject["id"].asString
        val manager = Host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        dashboard()
        // At the real date no request is a week old yet, so nothing is posted.
        assertEquals(0, shadowOf(manager).allNotifications.size)
        val zone = TimeZone.getDefault()
        // Adding eight days to the raw offset moves local time ahead, so requests made today look
        // eight days old; for example, an offset of +1 h becomes +193 h. The zone id is kept.
        TimeZone.setDefault(SimpleTimeZone(zone.rawOffset + 8 * 86400000, zone.id))
        try {
            dashboard()
            // Notifications are posted under the request id, so the id must parse as an int.
            val notification = shadowOf(manager).getNotification(withProvider.toInt())
            assertEquals(ClientRequestListActivity::class.java.name,
                    shadowOf(notification.contentIntent).savedIntent.component!!.className)
            assertNull(shadowOf(manager).getNotification(without.toInt()))
            // each notification opens the list through its own one-shot intent
            assertNotEquals(notification.contentIntent, shadowOf(manager).getNotification(second.toInt()).contentIntent)
            manager.cancelAll()
            // With the manager emptied, a third visit still posts nothing, so the app remembers
            // which requests it notified rather than reading them from the manager.
            dashboard()
            assertEquals(0, shadowOf(manager).allNotifications.size)
        } finally {
            // The default zone is JVM-wide and would leak into later tests if it were not
            // restored.
            TimeZone.setDefault(zone)
        }
    }
}
