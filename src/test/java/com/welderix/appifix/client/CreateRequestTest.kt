/*
 * Drives the client's four-step request wizard under Robolectric and checks what the backend then
 * lists through lstSolicitudes. toStepThree, gps and the FixedGeocoder shadow give every test the
 * same start: a checked device, a description, a known GPS fix and one fixed geocoded address,
 * which the asserts expect word for word. Each test taps btnContinue to move through the pager and
 * calls lay after a page change, so the next page's views and recycler rows exist before they are
 * read. FixedGeocoder.down is static state shared by all tests, so the one test that sets it
 * restores it in finally.
 */
package com.welderix.appifix.client

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.AlarmManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.view.View
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.welderix.appifix.AppTest
import com.welderix.appifix.R
import com.welderix.appifix.activities.client.ClientCreateRequestActivity
import com.welderix.appifix.activities.client.DashboardActivityC
import com.welderix.appifix.fragments.client.*
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.notifications.NotificationReceiver
import com.welderix.appifix.start.Host
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.app.album.AlbumActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.util.Locale

@Config(shadows = [CreateRequestTest.FixedGeocoder::class])
class CreateRequestTest : AppTest() {
    /**
     * Robolectric shadow for Geocoder, installed on every test here by the class's Config, so
     * address lookups give a fixed answer instead of reaching a real service.
     */
    @Implements(Geocoder::class)
    class FixedGeocoder {
        /**
         * Static switch read on each lookup; because it outlives a single test, any test that sets
         * it must reset it in finally.
         */
        companion object { var down = false }
        /**
         * Answers with one address, "Reforma 222" in CDMX, México, or throws IOException while
         * down is true; createRequestThroughFourSteps expects exactly these strings in etAddress
         * and in the sent dir, ciudad and pais.
         */
        @Implementation
        fun getFromLocation(lat: Double, lng: Double, max: Int) = if (down) throw IOException("no service") else listOf(Address(Locale.ENGLISH).apply {
            setAddressLine(0, "Reforma 222"); locality = "CDMX"; countryName = "México" })
    }

    /**
     * Leaves the wizard on its third page, pager index 2: device row 7 is checked (sent as "Mac",
     * and read back as device id 6 when edited), the description is "Pantalla rota", and two taps
     * move through steps one and two.
     */
    private fun toStepThree(a: ClientCreateRequestActivity) {
        row(a.page<ClientRequest1Fragment>().findViewById(R.id.recyclerView), 7).findViewById<View>(R.id.checkBoxDevice).performClick()
        a.findViewById<View>(R.id.btnContinue).performClick()
        a.page<ClientRequest2Fragment>().findViewById<TextView>(R.id.editTextDescription).text = "Pantalla rota"
        a.findViewById<View>(R.id.btnContinue).performClick()
        // Lays out and settles so the third page's fragment has handled its first layout before
        // the caller taps or recreates.
        lay(a.window.decorView)
    }

    /**
     * Last known GPS fix 19.43, -99.13, which the wizard sends as lat_lng "19.43,-99.13".
     */
    private fun gps() = shadowOf(Host.app.getSystemService(LocationManager::class.java))
        .setLastKnownLocation(GPS_PROVIDER, Location(GPS_PROVIDER).apply { latitude = 19.43; longitude = -99.13 })

    @Test // job 6: recreated (rotated) on step three, the wizard still sends every step
    fun recreatedOnStepThree() {
        val client = loginClient()
        // Granted up front so the third step reads the GPS fix without a permission prompt.
        shadowOf(Host.app).grantPermissions(ACCESS_FINE_LOCATION)
        gps()
        // setup runs create, start and resume, and the controller is kept so the activity can be
        // recreated later.
        val c = Robolectric.buildActivity(ClientCreateRequestActivity::class.java).setup()
        toStepThree(c.get())
        // recreate tears the activity down and builds a new one from saved state, as a rotation
        // would; only the new instance is tapped after this.
        val a = c.recreate().get()
        Host.settle()
        // Two taps from step three: the first opens step four, the second sends the request.
        repeat(2) { a.findViewById<View>(R.id.btnContinue).performClick(); lay(a.window.decorView) }
        // single fails if the recreation caused the request to be sent twice or not at all.
        val sent = post("lstSolicitudes", "id" to client.id).asJsonArray.single().asJsonObject
        assertEquals(listOf("Mac", "Pantalla rota", "19.43,-99.13"), listOf("dispositivo", "descr", "lat_lng").map { sent[it].asString })
    }

    @Test // job 6: step three with the geocoding service out of reach still lets the user go on
    fun stepThreeWithoutGeocoder() {
        loginClient()
        shadowOf(Host.app).grantPermissions(ACCESS_FINE_LOCATION)
        gps()
        // Makes every getFromLocation call throw IOException until the finally block clears the
        // flag.
        FixedGeocoder.down = true
        try {
            val a = Host.launch(ClientCreateRequestActivity::class.java)
            toStepThree(a)
            a.findViewById<View>(R.id.btnContinue).performClick()
            // Index 3 is the fourth page, so the failed address lookup did not stop the wizard
            // moving on.
            assertEquals(3, a.findViewById<ViewPager>(R.id.viewPager).currentItem)
        } finally {
            FixedGeocoder.down = false
        }
    }

    @Test // job 6: a denied location permission on step three offers this app's settings
    fun deniedLocationOffersThisAppsSettings() {
        // No location permission is granted here, so reaching step three makes the fragment ask
        // for it.
        loginClient()
        val a = Host.launch(ClientCreateRequestActivity::class.java)
        toStepThree(a)
        // Robolectric records the permission request the activity forwarded, including its request
        // code.
        val asked = shadowOf(a).lastRequestedPermission
        // the fragment asked under its own code, kept in the low 16 bits
        a.supportFragmentManager.fragments.first { it is ClientRequest3Fragment }
            .onRequestPermissionsResult(asked.requestCode and 0xffff, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        // Moves the scheduler on so the denial's snackbar is shown and its action button can be
        // found.
        Host.advance(500)
        a.findViewById<View>(R.id.snackbar_action).performClick()
        // The settings screen is opened with this app's own package URI, for example
        // "package:com.welderix.appifix" for the app's package name.
        assertEquals("package:${a.packageName}", shadowOf(a).nextStartedActivity.dataString)
    }

    /**
     * Detaches and reattaches the same fragment instance with commitNow, which destroys and
     * rebuilds its view, then returns the item count of the rebuilt recycler so callers can
     * compare it with the count before; a list filled again on top of old data would show a larger
     * number.
     */
    private fun ClientCreateRequestActivity.rebuilt(f: Fragment): Int {
        supportFragmentManager.beginTransaction().detach(f).commitNow()
        supportFragmentManager.beginTransaction().attach(f).commitNow()
        lay(window.decorView)
        // Fails with NullPointerException if the rebuilt list has no adapter.
        return f.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount
    }

    @Test // job 6: a step's view rebuilt on the same fragment, as on a return from a back stack, lists nothing twice
    fun stepViewRebuiltOnTheSameFragment() {
        loginClient()
        val a = Host.launch(ClientCreateRequestActivity::class.java)
        // Count of the device list before any rebuild, used as the expected value afterwards.
        val devices = a.page<ClientRequest1Fragment>().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount
        assertEquals(devices, a.rebuilt(a.supportFragmentManager.fragments.first { it is ClientRequest1Fragment }))
        toStepThree(a)
        a.findViewById<View>(R.id.btnContinue).performClick()
        lay(a.window.decorView)
        // On the fourth step the grid holds one item before any photo is chosen; row 0 of it opens
        // the album picker, as the photo part of createRequestThroughFourSteps shows.
        assertEquals(1, a.rebuilt(a.supportFragmentManager.fragments.first { it is ClientRequest4Fragment }))
    }

    @Test // job 6; job 7 edits the first of two requests
    fun createRequestThroughFourSteps() {
        val client = loginClient()
        shadowOf(Host.app).grantPermissions(ACCESS_FINE_LOCATION, CAMERA)
        gps()
        // Three-byte temp file given to the album result as the chosen photo.
        val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val dash = Host.launch(DashboardActivityC::class.java)
        dash.findViewById<View>(R.id.btnNewRequest).performClick()
        // Host.next returns the activity the dashboard tap started.
        val a = Host.next(dash) as ClientCreateRequestActivity
        val next = a.findViewById<View>(R.id.btnContinue)

        // Tapping on with no device checked is refused with a toast and the pager stays on step
        // one.
        next.performClick()
        assertEquals(a.getString(R.string.select_a_device), ShadowToast.getTextOfLatestToast())
        row(a.page<ClientRequest1Fragment>().findViewById(R.id.recyclerView), 7)
            .findViewById<View>(R.id.checkBoxDevice).performClick()
        next.performClick()

        var v = a.page<ClientRequest2Fragment>()
        // Schedule index 1 is sent as horario "TARDE"; the untouched budget and urgency spinners
        // send their first items, "$0 - $500" and "URGENTE".
        v.findViewById<Spinner>(R.id.spinnerSchedule).setSelection(1)
        lay(a.window.decorView)
        // An empty description is refused with a toast before step three opens.
        next.performClick()
        assertEquals(a.getString(R.string.add_a_description_of_your_needs), ShadowToast.getTextOfLatestToast())
        v.findViewById<TextView>(R.id.editTextDescription).text = "Pantalla rota"
        next.performClick()

        v = a.page<ClientRequest3Fragment>()
        assertEquals("Reforma 222", v.findViewById<TextView>(R.id.etAddress).text.toString())
        // Turning on the save switch stores the current coordinates in the session as
        // "19.43,-99.13".
        v.findViewById<Switch>(R.id.switchSave).performClick()
        assertEquals("19.43,-99.13", SessionManager.session(a).stringLatLng)
        // From step three, the first tap opens step four and the second sends the request.
        repeat(2) { next.performClick(); lay(a.window.decorView) }

        val sent = post("lstSolicitudes", "id" to client.id).asJsonArray[0].asJsonObject
        assertEquals(listOf("Mac", "$0 - $500", "TARDE", "URGENTE", "Pantalla rota", "Reforma 222", "19.43,-99.13", "CDMX", "México"),
            listOf("dispositivo", "presupuesto", "horario", "urgencia", "descr", "dir", "lat_lng", "ciudad", "pais").map { sent[it].asString })
        // Of all scheduled alarms, picks the only one whose PendingIntent targets
        // NotificationReceiver; single fails if there is none or more than one.
        val reminder = shadowOf(a.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { shadowOf(it.operation).savedIntent }
            .single { it.component?.className == NotificationReceiver::class.java.name }
        // The reminder carries the new request's id under "id", with 0 as the value if the extra
        // is missing.
        assertEquals(sent["id"].asInt, reminder.getIntExtra("id", 0))
        inDialog(R.id.btnAcceptDialog).performClick()
        // Accepting the confirmation dialog finishes the wizard.
        assertTrue(a.isFinishing)

        // A second request in the same process starts with no device checked; it carries a photo
        dash.findViewById<View>(R.id.btnNewRequest).performClick()
        val b = Host.next(dash) as ClientCreateRequestActivity
        val bNext = b.findViewById<View>(R.id.btnContinue)
        // Null proves the device checked for the first request did not carry over into a new
        // wizard in the same process.
        assertNull(b.selectedDevice())
        // Device row 1 is sent as idDispositivos "1".
        row(b.page<ClientRequest1Fragment>().findViewById(R.id.recyclerView), 1)
            .findViewById<View>(R.id.checkBoxDevice).performClick()
        bNext.performClick()
        b.page<ClientRequest2Fragment>().findViewById<TextView>(R.id.editTextDescription).text = "No carga"
        // Two taps from step two reach step four; step three keeps the geocoded address.
        repeat(2) { bNext.performClick(); lay(b.window.decorView) }
        // Row 0 of the photo grid launches the library's AlbumActivity.
        row(b.page<ClientRequest4Fragment>().findViewById(R.id.recyclerView), 0).performClick()
        assertEquals(AlbumActivity::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
        // Hands the chosen file to the picker's static result callback, as the album screen does
        // on confirm.
        AlbumActivity.sResult.onAction(arrayListOf(AlbumFile().apply { path = photo.path }))
        bNext.performClick()
        Host.settle()
        // Index 0 is the newest request, this second one, which now holds one image.
        assertEquals(1, post("lstSolicitudes", "id" to client.id).asJsonArray[0].asJsonObject["imgs"].asJsonArray.size())
        // Editing the first then keeps its own device
        val list = myRequests()
        // The list shows newest first, so index 1 is the first request, created from device row 7,
        // which holds id 6.
        menu(list, 1, R.id.iEdit)
        val e = Host.next(list) as ClientCreateRequestActivity
        assertEquals(6, e.selectedDevice()?.id)
        // Four taps go through the three remaining steps and send the update.
        repeat(4) { e.findViewById<View>(R.id.btnContinue).performClick(); lay(e.window.decorView) }
        // Newest first: the second request keeps device 1, and the edited first one keeps device 6
        // rather than taking the other's.
        assertEquals(listOf("1", "6"), post("lstSolicitudes", "id" to client.id).asJsonArray.map { it.asJsonObject["idDispositivos"].asString })
        // Leaving its edit while the photo still loads, then editing it twice, keeps the photo
        menu(list, 0, R.id.iEdit)
        val g = Host.next(list) as ClientCreateRequestActivity
        // Two taps reach step three of the second request, whose photo may still be loading,
        // before the back press leaves the screen.
        g.findViewById<View>(R.id.btnContinue).performClick()
        lay(g.window.decorView)
        g.findViewById<View>(R.id.btnContinue).performClick()
        g.onBackPressed()
        Host.settle()
        // Done twice, so each edit starts from what the previous send left and no photo is gained
        // or lost across rounds.
        repeat(2) {
            menu(list, 0, R.id.iEdit)
            val f = Host.next(list) as ClientCreateRequestActivity
            repeat(3) { f.findViewById<View>(R.id.btnContinue).performClick(); lay(f.window.decorView) }
            val grid = f.page<ClientRequest4Fragment>().findViewById<RecyclerView>(R.id.recyclerView).adapter!!
            // Waits up to about five seconds, 500 rounds of 10 ms, for the photo to load, since it
            // loads off the main thread; the grid reaches two items, the add entry plus the photo.
            for (i in 1..500) if (grid.itemCount < 2) { Thread.sleep(10); Host.settle() }
            // sent again as after backing out of the dialog
            repeat(2) { f.findViewById<View>(R.id.btnContinue).performClick(); Host.settle() }
            // Still exactly one image after each resend: none duplicated and none dropped.
            assertEquals(1, post("lstSolicitudes", "id" to client.id).asJsonArray[0].asJsonObject["imgs"].asJsonArray.size())
        }
    }
}
