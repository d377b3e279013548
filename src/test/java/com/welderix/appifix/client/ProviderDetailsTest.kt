/*
 * Covers the provider details screen reached from a request's provider row: its rates tab, its
 * info tab with devices and a social link, its behaviour when destroyed or recreated before the
 * backend answers, and hiring that leads to rating. Each test builds its backend state with post
 * calls and the shared helpers request and interested, then opens the list with myRequests and
 * taps the first provider row. Screens started by a tap are read through Host.next, and a rating's
 * result is passed back with Host.deliverResult.
 */
package com.welderix.appifix.client

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.welderix.appifix.AppTest
import com.welderix.appifix.R
import com.welderix.appifix.activities.client.ProviderDetailsActivity
import com.welderix.appifix.activities.client.RateProviderActivity
import com.welderix.appifix.fragments.client.ProviderInfoFragment
import com.welderix.appifix.fragments.client.ProviderRatesFragment
import com.welderix.appifix.start.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ProviderDetailsTest : AppTest() {
    @Test // job 10
    fun ratesTabAndInfoTab() {
        val client = loginClient()
        val done = request(client)
        val open = request(client)
        // Luis sets up two devices, 1 and 7, along with a description and a social link that the
        // info tab shows.
        val pro = interested(done, "Luis")
        // Hires Luis for the first request and then ends it with rating 5, which gives him one
        // rate to list.
        post("addSolicitudPro", "id" to pro, "idSol" to done)
        post("endSolicitud", "idSol" to done, "cal" to "5", "com" to "Excelente")
        post("addSolicitudUsr", "id" to pro, "idSol" to open)
        val list = myRequests()
        // The list shows newest first, so index 0 is the still open request that Luis also took.
        provider(list, 0).performClick()
        val d = Host.next(list) as ProviderDetailsActivity

        val rate = row(d.page<ProviderRatesFragment>().findViewById(R.id.recyclerViewRates), 0)
        // A 5-star rating is shown with its comment and the positive type label.
        assertEquals(listOf("Excelente", d.getString(R.string.positive)),
            listOf(R.id.tvClientComment, R.id.tvItemType).map { rate.findViewById<TextView>(it).text.toString() })

        d.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val info = d.page<ProviderInfoFragment>()
        assertEquals("Reparo de todo", info.findViewById<TextView>(R.id.tvInfo).text.toString())
        val devices = info.findViewById<RecyclerView>(R.id.rvDevices)
        // Devices 1 and 7 from interested are shown as the iPhone and computer titles, in that
        // order.
        assertEquals(listOf(R.string.d_iphone, R.string.d_computer).map(d::getString),
            (0..1).map { row(devices, it).findViewById<TextView>(R.id.tvTitleDevice).text.toString() })
        info.findViewById<View>(R.id.ivFace).performClick()
        val started = shadowOf(d).nextStartedActivity
        // The face icon opens the provider's fb link with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "https://fb.example/Luis", started.action to started.dataString)
    }

    @Test // job 10: a late reply finds a left screen gone; a recreated (rotated) screen gets its reply
    fun leftOrRecreatedBeforeTheReply() {
        val id = request(loginClient())
        interested(id, "Luis")
        val list = myRequests()
        provider(list, 0).performClick()
        val intent = shadowOf(list).nextStartedActivity
        // This instance is created and destroyed before its request is answered; the settle that
        // follows delivers the reply to a screen that is gone, and the test only needs that to
        // pass without a crash.
        Robolectric.buildActivity(ProviderDetailsActivity::class.java, intent).create().destroy()
        Host.settle()
        // setup followed by recreate, as on rotation; the info tab must still fill from the reply.
        val d = Robolectric.buildActivity(ProviderDetailsActivity::class.java, intent).setup().recreate().get()
        Host.settle()
        d.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        // Two devices from the "1,7" list set up by interested.
        assertEquals(2, d.page<ProviderInfoFragment>().findViewById<RecyclerView>(R.id.rvDevices).adapter!!.itemCount)
    }

    @Test // job 11 from the details: the rating's result finishes the details with RESULT_OK for the list
    fun hiredProviderRatedFromDetails() {
        val client = loginClient()
        val id = request(client)
        val pro = interested(id, "Luis")
        post("addSolicitudPro", "id" to pro, "idSol" to id)
        val list = myRequests()
        provider(list, 0).performClick()
        val d = Host.next(list) as ProviderDetailsActivity
        // The provider is already hired, so the hire icon opens the rating screen instead of the
        // hire dialog.
        d.findViewById<View>(R.id.ivHire).performClick()
        val r = Host.next(d) as RateProviderActivity
        r.findViewById<View>(R.id.ivStar5).performClick()
        r.findViewById<View>(R.id.btnAccept).performClick()
        Host.settle()
        inDialog(R.id.btnAcceptDialog).performClick()
        // Returns the rating screen's result to the details screen, which then finishes with
        // RESULT_OK so the list can reload.
        Host.deliverResult(r)
        assertEquals(true to Activity.RESULT_OK, d.isFinishing to shadowOf(d).resultCode)
        assertEquals(5, post("getFeedUsr", "id" to pro).asJsonArray.single().asJsonObject["cal"].asInt)
    }
}
