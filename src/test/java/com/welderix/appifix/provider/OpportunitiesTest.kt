/*
 * Exercises the provider's opportunities screen against the live backend; its pager holds the
 * available, acquired and hired lists. Each test first builds data through the API, playing a
 * fresh client that posts requests (optionally as multipart with a photo). It then launches the
 * activity so that it loads that data. Rows are read only after laidOutRow forces the list to lay
 * out, and credits are checked both on screen and on the server. The top-level helpers here are
 * also used by the other provider tests.
 */
package com.welderix.appifix.provider

import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.welderix.appifix.AppTest
import com.welderix.appifix.BuildConfig
import com.welderix.appifix.R
import com.welderix.appifix.activities.ZoomActivity
import com.welderix.appifix.activities.provider.NecessaryCreditsActivity
import com.welderix.appifix.activities.provider.OpportunitiesActivity
import com.welderix.appifix.models.Request
import com.welderix.appifix.start.Host
import kotlinx.android.synthetic.main.dialog_acquire_opportunity.*
import kotlinx.android.synthetic.main.item_list_opportunity_acquired.view.*
import kotlinx.android.synthetic.main.item_list_opportunity_available.view.tvSeePhotos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** A client's device: a new client, then its request through addSolicitud (multipart with one photo when [photo]). */
internal fun AppTest.requestOfNewClient(latLng: String = "", pres: String = "500", photo: Boolean = false, code: String = "52"): Request {
    // Each call registers a new client. The random token keeps every registration distinct, and
    // the client id is read from the first element of the returned array.
    val client = post("addUsrApp", "token" to UUID.randomUUID().toString(), "nombre" to "Carla",
            "email" to "c@example.com", "tel" to "5511112222", "tipo_login" to "GO").asJsonArray[0].asJsonObject["id"].asString
    // The phone code is set in a separate edit. OpportunityDetailsTest passes code = "" to build a
    // request without one.
    post("editUsrApp", "id" to client, "tel_codigo" to code)
    // The random description makes each request identifiable, since the tests match list rows by
    // description.
    val params = listOf("id" to client, "idDis" to "2", "pres" to pres, "descr" to "d" + UUID.randomUUID(),
            "horario" to "Mañana", "urgencia" to "Alta", "dir" to "Calle 1", "lat_lng" to latLng)
    // With photo, the same fields are sent as multipart plus one image part; otherwise they go as
    // plain fields through post. Either way, the first element of data is mapped to Request.
    val data = if (photo) postWithPhoto("addSolicitud", params) else post("addSolicitud", *params.toTypedArray())
    return Gson().fromJson(data.asJsonArray[0], Request::class.java)
}

/**
 * Hand-builds a multipart/form-data body with boundary b4: one part per field, one file part named
 * img1, then the closing boundary. Returns the data member of the JSON reply.
 */
private fun postWithPhoto(endpoint: String, params: List<Pair<String, String>>): JsonElement {
    val body = ByteArrayOutputStream()
    // Each part is a boundary line, a Content-Disposition header, a blank line, the content and
    // CRLF. For example, "id" to "7" writes --b4, name="id", an empty line, 7 and CRLF.
    fun part(head: String, content: ByteArray) = body.run {
        write("--b4\r\nContent-Disposition: form-data; $head\r\n\r\n".toByteArray()); write(content); write("\r\n".toByteArray())
    }
    params.forEach { (k, v) -> part("name=\"$k\"", v.toByteArray()) }
    part("name=\"img1\"; filename=\"a.jpg\"", byteArrayOf(1, 2, 3))
    // The closing boundary carries the trailing --, which ends the last part of the body.
    body.write("--b4--\r\n".toByteArray())
    val conn = URL("${BuildConfig.API_URL}/api/$endpoint").openConnection() as HttpURLConnection
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=b4")
    // Because doOutput is true, writing the body through outputStream makes this a POST.
    conn.outputStream.use { it.write(body.toByteArray()) }
    // Reading inputStream completes the request and throws on an HTTP error status, so a failed
    // upload fails the calling test here.
    return conn.inputStream.use { JsonParser.parseString(it.reader().readText()).asJsonObject["data"] }
}

/** The row at [i], once the list has laid out its rows. */
internal fun RecyclerView.laidOutRow(i: Int): View {
    // Measuring and laying out at a fixed 1080 by 3000 pixels makes the RecyclerView bind its
    // visible rows. Without this step, findViewHolderForAdapterPosition gives null and the !!
    // throws. A row lying beyond the 3000-pixel height is not bound either.
    measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(3000, MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 3000)
    return findViewHolderForAdapterPosition(i)!!.itemView
}

/** Pulls the list's refresh, as the end of the gesture calls it. */
internal fun RecyclerView.pullToRefresh() = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(parent) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

/**
 * Reads credito from the first element of getUsrPro's reply as an Int. That is the balance the
 * server holds, independent of what the screen shows.
 */
internal fun AppTest.providerCredit(id: String) = post("getUsrPro", "id" to id).asJsonArray[0].asJsonObject["credito"].asInt

class OpportunitiesTest : AppTest() {
    /**
     * Page indexes follow the fragments' order: 0 is available, 1 is activeFragment (the acquired
     * list) and 2 is hired. requireView throws if that fragment has no view yet.
     */
    private fun OpportunitiesActivity.list(page: Int) =
            listOf(availableFragment, activeFragment, hiredFragment)[page].requireView().findViewById<RecyclerView>(R.id.recyclerView)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    // Job 16: available requests, the distance and budget filters, and see photos
    @Test
    fun availableFiltersAndPhotos() {
        val provider = loginProvider()
        // The provider's location equals near's, which is why near's distance reads 0 km after the
        // distance sort.
        post("editUsrPro", "id" to provider.id, "lat_lng" to "-45.123,170.456")
        val near = requestOfNewClient(latLng = "-45.123,170.456")
        // rich is far away but has the largest budget and the only photo. The test expects it at
        // row 0 before any sort and after the budget sort, and only its row shows see photos.
        val rich = requestOfNewClient(latLng = "10.0,10.0", pres = "$ 999999999", photo = true)
        val opps = Host.launch(OpportunitiesActivity::class.java)
        val rows = opps.list(0)
        assertEquals(rich.description, rows.laidOutRow(0).text(R.id.tvItemName))
        assertEquals(View.GONE, rows.laidOutRow(1).tvSeePhotos.visibility)
        // The photo link must start ZoomActivity with the image URLs in the images extra.
        // nextStartedActivity takes that intent from Robolectric's record of started activities.
        rows.laidOutRow(0).tvSeePhotos.performClick()
        val zoom = shadowOf(opps).nextStartedActivity
        assertEquals(ZoomActivity::class.java.name, zoom.component!!.className)
        assertEquals(arrayListOf(rich.images!![0].img), zoom.getStringArrayListExtra("images"))
        // After each sort icon is clicked, the list is settled before its rows are read again.
        opps.availableFragment.requireView().findViewById<View>(R.id.ivDistance).performClick()
        Host.settle()
        assertEquals(near.description, rows.laidOutRow(0).text(R.id.tvItemName))
        assertEquals(opps.getString(R.string.km_distance, "0"), rows.laidOutRow(0).text(R.id.tvItemDistance))
        opps.availableFragment.requireView().findViewById<View>(R.id.ivBudget).performClick()
        Host.settle()
        assertEquals(rich.description, rows.laidOutRow(0).text(R.id.tvItemName))
    }

    // Job 16: acquire with enough credits spends them and moves the request to the acquired tab
    @Test
    fun acquireSpendsCredits() {
        val provider = loginProvider()
        post("addCupon", "id" to provider.id, "cupon" to "BIENVENIDA")
        val request = requestOfNewClient()
        val opps = Host.launch(OpportunitiesActivity::class.java)
        assertEquals("20", opps.findViewById<TextView>(R.id.tvCredits).text)
        // The available count is taken before acquiring, so the test can check that exactly one
        // row left the list.
        val count = opps.list(0).adapter!!.itemCount
        opps.list(0).laidOutRow(0).findViewById<View>(R.id.btnItemAcquire).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.btnAcquire.isEnabled)
        dialog.btnAcquire.performClick()
        Host.settle()
        // The balance is checked on both sides. The test expects 20 after the coupon and 10 after
        // one acquisition, on the server and in tvCredits.
        assertEquals(10, providerCredit(provider.id))
        assertEquals("10", opps.findViewById<TextView>(R.id.tvCredits).text)
        // The latest dialog at this point is the confirmation, not the acquire dialog, and its
        // text sits in android.R.id.message.
        assertEquals(opps.getString(R.string.request_acquired), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        assertEquals(count - 1, opps.list(0).adapter!!.itemCount)
        assertEquals(request.description, opps.list(1).laidOutRow(0).tvItemDescription.text.toString())
    }

    // Job 16: with too few credits acquire is disabled, and buy credits opens the necessary-credits screen
    @Test
    fun tooFewCreditsOpensNecessaryCredits() {
        val provider = loginProvider()
        val request = requestOfNewClient()
        val opps = Host.launch(OpportunitiesActivity::class.java)
        opps.list(0).laidOutRow(0).findViewById<View>(R.id.btnItemAcquire).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Without a coupon, the balance starts at 0 and acquire must be disabled. Clicking it
        // anyway must leave the server balance at 0.
        assertFalse(dialog.btnAcquire.isEnabled)
        dialog.btnAcquire.performClick()
        Host.settle()
        assertEquals(0, providerCredit(provider.id))
        dialog.btnBuyCredits.performClick()
        // The necessary-credits screen receives the request as a Serializable extra, and only its
        // id is compared.
        val next = Host.next(opps) as NecessaryCreditsActivity
        assertEquals(request.id, (next.intent.getSerializableExtra(NecessaryCreditsActivity.EXTRA_REQUEST) as Request).id)
    }

    // Job 16: the hired tab, opened as the dashboard's shortcut opens it, marks completed and hired requests
    @Test
    fun hiredTabShowsCompletedOrNot() {
        val provider = loginProvider()
        post("addCupon", "id" to provider.id, "cupon" to "BIENVENIDA")
        val done = requestOfNewClient()
        val open = requestOfNewClient()
        // Both requests go through addSolicitudUsr and addSolicitudPro. Only done is then ended
        // with a rating, and that is what the hired tab must show as completed rather than hired.
        for (r in listOf(done, open)) {
            post("addSolicitudUsr", "id" to provider.id, "idSol" to r.id!!)
            post("addSolicitudPro", "id" to provider.id, "idSol" to r.id!!)
        }
        post("endSolicitud", "idSol" to done.id!!, "cal" to "5", "com" to "bien")
        // newIntent(app, 2) must start the pager on index 2, which is checked before settling.
        val opps = Host.launch(OpportunitiesActivity::class.java, OpportunitiesActivity.newIntent(Host.app, 2))
        assertEquals(2, opps.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).currentItem)
        Host.settle()
        val rows = opps.list(2)
        // The test expects the open request at row 0 and the completed one at row 1, with
        // llItemHired visible on the completed row.
        assertEquals(open.description, rows.laidOutRow(0).tvItemDescription.text.toString())
        assertEquals(opps.getString(R.string.hired), rows.laidOutRow(0).txtHired.text.toString())
        assertEquals(opps.getString(R.string.completed), rows.laidOutRow(1).txtHired.text.toString())
        assertEquals(View.VISIBLE, rows.laidOutRow(1).llItemHired.visibility)
    }

    // Job 16: each list pulled to refresh, then scrolled before the reply, binds no row that the refresh took away;
    // the screen is left before the replies come
    @Test
    fun refreshScrollAndLeave() {
        val provider = loginProvider()
        post("addCupon", "id" to provider.id, "cupon" to "BIENVENIDA")
        repeat(2) { requestOfNewClient() }
        // Two requests stay available and two are taken by the provider, so every page has rows
        // when it is refreshed.
        repeat(2) { requestOfNewClient().id!!.let { post("addSolicitudUsr", "id" to provider.id, "idSol" to it); post("addSolicitudPro", "id" to provider.id, "idSol" to it) } }
        // buildActivity is used instead of Host.launch so the test keeps the controller and can
        // drive pause, stop and destroy itself.
        val screen = Robolectric.buildActivity(OpportunitiesActivity::class.java, OpportunitiesActivity.newIntent(Host.app, 1)).setup()
        Host.settle()
        for (page in 0..2) with(screen.get().list(page)) {
            // The 100-pixel viewport is much shorter than the list, so scrollBy really moves it
            // and rows are bound while each refresh reply is still outstanding.
            measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 100)
            pullToRefresh()
            scrollBy(0, 3000)
        }
        // The activity is destroyed before the final settle, so the replies arrive after the
        // screen is gone. The test has no assertions and passes if nothing throws.
        screen.pause().stop().destroy()
        Host.settle()
    }
}
