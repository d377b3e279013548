/*
 * Drives the provider feedback screen end to end against the backend. Three requests are created,
 * taken by the logged-in provider and ended with ratings 5, 3 and 1. The screen's counters, its
 * three filter buttons and the reply dialog are then checked. The reply is verified both in the
 * list row and by reading getFeedPro back from the server, so the screen and the backend must
 * agree.
 */
package com.welderix.appifix.provider

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.welderix.appifix.AppTest
import com.welderix.appifix.R
import com.welderix.appifix.activities.provider.FeedbackActivity
import com.welderix.appifix.start.Host
import kotlinx.android.synthetic.main.activity_feedback.*
import kotlinx.android.synthetic.main.dialog_recover_pass.*
import kotlinx.android.synthetic.main.item_list_feedback.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class FeedbackTest : AppTest() {
    // Job 20: the indicators, the po, nt and ne filters, and a reply to a comment
    @Test
    fun indicatorsFiltersAndReply() {
        val provider = loginProvider()
        post("addCupon", "id" to provider.id, "cupon" to "REPARA50")
        // Each pair is a rating and a client comment. One request per pair puts exactly one item
        // under each filter, which is why every counter reads 1 and each filtered list has a
        // single row.
        for ((cal, com) in listOf("5" to "bien", "3" to "regular", "1" to "mal")) {
            val id = requestOfNewClient().id!!
            post("addSolicitudUsr", "id" to provider.id, "idSol" to id)
            post("addSolicitudPro", "id" to provider.id, "idSol" to id)
            post("endSolicitud", "idSol" to id, "cal" to cal, "com" to com)
        }
        val feedback = Host.launch(FeedbackActivity::class.java)
        assertEquals(listOf("1", "1", "1"), listOf(feedback.tv1Positive, feedback.tv6Neutral, feedback.tv12Negative).map { it.text.toString() })
        assertEquals(3, feedback.recyclerView.adapter!!.itemCount)
        // The filters run in this order and leave the negative filter on. So when the reply is
        // written, row 0 holds the comment "mal", and the later getFeedPro check with fCal "ne"
        // reads that same item.
        for ((button, type, com) in listOf(Triple(feedback.btnPositive, R.string.positive, "bien"),
                Triple(feedback.btnNeutral, R.string.neutral, "regular"), Triple(feedback.btnNegative, R.string.negative, "mal"))) {
            button.performClick()
            Host.settle()
            assertEquals(1, feedback.recyclerView.adapter!!.itemCount)
            val row = feedback.recyclerView.laidOutRow(0)
            assertEquals(feedback.getString(type), row.tvItemType.text.toString())
            assertEquals(com, row.tvItemClientComment.text.toString())
        }
        feedback.recyclerView.laidOutRow(0).btnItemComment.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Pressing OK with the field empty must show the toast and keep the dialog open. Only the
        // second press, after text is typed, leads to the row and server checks below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.settle()
        assertEquals("Falta el campo feed", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        dialog.etEmail.setText("Lo sentimos")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.settle()
        val row = feedback.recyclerView.laidOutRow(0)
        assertEquals("Lo sentimos", row.tvItemProviderComment.text.toString())
        // Once the comment is answered, the row must hide its reply button.
        assertEquals(View.GONE, row.btnItemComment.visibility)
        assertEquals("Lo sentimos", post("getFeedPro", "id" to provider.id, "fCal" to "ne")
                .asJsonObject["feed"].asJsonArray[0].asJsonObject["coment_proveedor_app"].asString)
    }
}
