/*
 * Rates a hired provider from the request list: with no stars the rating is refused, with four
 * stars and a comment it is saved, and the list reloads to show the stars. The backend feed then
 * holds the score, comment and request id.
 */
package com.welderix.appifix.client

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.welderix.appifix.AppTest
import com.welderix.appifix.R
import com.welderix.appifix.activities.client.RateProviderActivity
import com.welderix.appifix.start.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class RateProviderTest : AppTest() {
    @Test // job 11: rated from the request list, which reloads
    fun rateHiredProviderWithStarsAndComment() {
        val client = loginClient()
        val id = request(client)
        val pro = interested(id, "Luis")
        post("addSolicitudPro", "id" to pro, "idSol" to id)
        val list = myRequests()
        // Once hired, the provider row's button reads rate_ rather than hire.
        val rate = provider(list, 0).findViewById<TextView>(R.id.btnHireActive)
        assertEquals(list.getString(R.string.rate_), rate.text)
        rate.performClick()
        val r = Host.next(list) as RateProviderActivity
        val accept = r.findViewById<View>(R.id.btnAccept)
        // Accepting with no star chosen only shows a toast.
        accept.performClick()
        Host.settle()
        assertEquals(r.getString(R.string.you_have_to_rate_ur_provider), ShadowToast.getTextOfLatestToast())
        r.findViewById<View>(R.id.ivStar4).performClick()
        r.findViewById<TextView>(R.id.editTextDescription).text = "Muy bien"
        accept.performClick()
        Host.settle()
        inDialog(R.id.btnAcceptDialog).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(r).resultCode)
        // Delivering RESULT_OK makes the list reload, so the row read next comes from fresh data.
        Host.deliverResult(r)
        // The list reloads, and the rated provider's row shows four stars
        val stars = provider(list, 0)
        // Four stars give stars one to four the yellow drawable and leave star five without it.
        assertEquals(listOf(true, true, true, true, false), listOf(R.id.ivStar1, R.id.ivStar2, R.id.ivStar3, R.id.ivStar4, R.id.ivStar5)
            .map { shadowOf(stars.findViewById<ImageView>(it).drawable).createdFromResId == R.drawable.icn_start_yellow })
        val feed = post("getFeedUsr", "id" to pro).asJsonArray.single().asJsonObject
        // The feed stores the score as "4", the comment, and the id of the rated request.
        assertEquals(listOf("4", "Muy bien", id), listOf("cal", "coment", "idSolicitudes").map { feed[it].asString })
    }
}
