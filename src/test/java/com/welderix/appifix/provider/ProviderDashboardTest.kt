/*
 * Tests the provider dashboard, reached the way the app reaches it. The splash screen is launched,
 * the clock is advanced one second, and the next started activity must be the dashboard. Before
 * that, activeProvider logs a provider in and uploads its four documents through editUsrPro. The
 * tests then read the stats from the server, open the drawer, and follow each menu item or
 * shortcut to the activity it starts.
 */
package com.welderix.appifix.provider

import android.content.Intent
import android.os.Looper
import android.view.Gravity
import androidx.viewpager.widget.ViewPager
import com.welderix.appifix.AppTest
import com.welderix.appifix.BuildConfig
import com.welderix.appifix.R
import com.welderix.appifix.activities.NotificationsActivity
import com.welderix.appifix.activities.SplashScreenActivity
import com.welderix.appifix.activities.provider.BuyCreditsActivity
import com.welderix.appifix.activities.provider.DashboardActivityP
import com.welderix.appifix.activities.provider.FeedbackActivity
import com.welderix.appifix.activities.provider.ProviderProfileActivity
import com.welderix.appifix.start.Host
import kotlinx.android.synthetic.main.activity_dashboard_p.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.UUID

class ProviderDashboardTest : AppTest() {
    /**
     * Sends editUsrPro as a hand-built multipart body: the id field, then one file part each for
     * iden, doc2, img_prin and img_por, each holding the single character x, then the closing
     * boundary with its trailing --.
     */
    private fun activeProvider(): String {
        val id = loginProvider().id
        val b = "B0UND"
        val conn = URL("${BuildConfig.API_URL}/api/editUsrPro").openConnection() as HttpURLConnection
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$b")
        val body = "--$b\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n$id\r\n" + listOf("iden", "doc2", "img_prin", "img_por")
                .joinToString("") { "--$b\r\nContent-Disposition: form-data; name=\"$it\"; filename=\"$it.png\"\r\n\r\nx\r\n" } + "--$b--\r\n"
        conn.outputStream.use { it.write(body.toByteArray()) }
        // Opening and closing the input stream completes the request and throws on an HTTP error
        // status; the reply itself is never read.
        conn.inputStream.close()
        return id
    }

    private fun dashboard(): DashboardActivityP {
        val splash = Host.launch(SplashScreenActivity::class.java)
        Host.advance(1000)
        // Host.next is cast to DashboardActivityP, so if the splash opens any other screen, a
        // ClassCastException fails the test.
        return Host.next(splash) as DashboardActivityP
    }

    private fun DashboardActivityP.started(item: Int): Intent {
        // performIdentifierAction runs the item's handler the way a tap would. nextStartedActivity
        // then consumes that intent, so each call sees only its own item's start.
        navigationView.menu.performIdentifierAction(item, 0)
        return shadowOf(this).nextStartedActivity
    }

    // Job 15: the stats from getUsrPro.
    @Test
    fun showsStats() {
        val client = post("addUsrApp", "token" to UUID.randomUUID().toString(), "nombre" to "Ana", "email" to "a@example.com",
                "tel" to "5512345678", "tipo_login" to "GO").asJsonArray[0].asJsonObject["id"].asString
        val me = activeProvider()
        post("addCupon", "id" to me, "cupon" to "REPARA50")
        val req = post("addSolicitud", "id" to client, "idDis" to "1", "pres" to "500", "descr" to "Pantalla")
                .asJsonArray[0].asJsonObject["id"].asString
        post("addSolicitudUsr", "id" to me, "idSol" to req)
        post("addSolicitudPro", "id" to me, "idSol" to req)
        // The request is ended with cal 4 and no com. The assertions below expect 40 credits, one
        // request, one hired, three notifications, a rating of 4 and one completed service after
        // these calls.
        post("endSolicitud", "idSol" to req, "cal" to "4")
        val d = dashboard()
        assertEquals("Pedro", d.tvName.text.toString())
        assertEquals("40", d.tvCredits.text.toString())
        assertEquals("1", d.tvRequests.text.toString())
        assertEquals("1", d.tvHiredRequest.text.toString())
        assertEquals("3", d.tvNotificationCount.text.toString())
        assertEquals("${d.getString(R.string.my_rate)}: 4", d.tvRating.text.toString())
        assertEquals("${d.getString(R.string.completed_services)}: 1", d.tvTotalServices.text.toString())
    }

    // Job 15: the drawer opens and its items start notifications, profile, feedback and share.
    @Test
    fun drawerItems() {
        activeProvider()
        val d = dashboard()
        d.onOptionsItemSelected(RoboMenuItem(R.id.iOpenDrawer))
        // The drawer opens with an animation. The main looper is idled in 100 ms steps, with
        // computeScroll called each time to advance it, so ten steps give it one second before
        // isDrawerOpen is checked.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            d.drawerLayout.computeScroll()
        }
        assertTrue(d.drawerLayout.isDrawerOpen(Gravity.RIGHT))
        assertEquals(NotificationsActivity::class.java.name, d.started(R.id.iNotifications).component!!.className)
        assertEquals(ProviderProfileActivity::class.java.name, d.started(R.id.iProfile).component!!.className)
        assertEquals(FeedbackActivity::class.java.name, d.started(R.id.iFeedback).component!!.className)
        val share = d.started(R.id.iShare)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // Share must be a chooser wrapping the real intent, whose EXTRA_TEXT has to mention
        // PlayStore.
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("PlayStore"))
    }

    // Job 15: the hired shortcut opens tab 2 of the opportunities, and buy credits opens.
    @Test
    fun hiredShortcutAndBuyCredits() {
        activeProvider()
        val d = dashboard()
        d.cvRequestHired.performClick()
        // Host.next(d) is the activity the shortcut started, and its pager must be on page 2.
        assertEquals(2, Host.next(d)!!.findViewById<ViewPager>(R.id.viewPager).currentItem)
        d.btnBuyCredits.performClick()
        assertEquals(BuyCreditsActivity::class.java, Host.next(d)!!.javaClass)
    }
}
