/*
 * Drives the provider profile wizard under Robolectric through all its pages and checks what the
 * backend then stores and which screens follow. Small helpers wrap each gesture. page lets the
 * pager settle and returns the one resumed fragment, and next presses Continue before calling
 * page. pick chooses a file in the picker a slot opens and hands the picker's result back through
 * Host.deliverResult, and album taps the second tile of the grid that a button opens. Media must
 * be registered and photo written before the first album call.
 */
package com.welderix.appifix.provider

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.welderix.appifix.AppTest
import com.welderix.appifix.R
import com.welderix.appifix.activities.SplashScreenActivity
import com.welderix.appifix.activities.provider.DashboardActivityP
import com.welderix.appifix.activities.provider.ProviderProfileActivity
import com.welderix.appifix.start.Host
import kotlinx.android.synthetic.main.activity_provider_profile.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

class ProviderProfileTest : AppTest() {
    /**
     * Registered under the media authority. Any query whose path has an images segment gets one
     * row describing photo. Any other query gets an empty cursor with the requested columns.
     * Inserts, updates and deletes change nothing and report zero rows.
     */
    class Media : ContentProvider() {
        override fun onCreate() = true
        /**
         * The seven values are placed in the order of the projection p, so they line up only when
         * the caller asks for seven columns in this order. A projection of another length makes
         * addRow throw. photo.length() is read at query time, so it reflects the file as the test
         * wrote it.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor = MatrixCursor(p).apply {
            if ("images" in uri.pathSegments) addRow(arrayOf(photo.path, "DCIM", "image/png", 1L, 0f, 0f, photo.length()))
        }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    companion object {
        /**
         * A getter, not a stored value, so the path is rebuilt from the external storage directory
         * on each read and matches the file the test writes with file("DCIM/foto.png").
         */
        val photo get() = File(Environment.getExternalStorageDirectory(), "DCIM/foto.png")
    }

    /**
     * Polls check up to 500 times, running pending main-looper tasks and sleeping 10 ms between
     * tries, which gives background loading about five seconds. When time runs out it returns
     * quietly, leaving the next step or assertion to fail.
     */
    private fun waitFor(check: () -> Boolean) {
        for (i in 0 until 500) {
            if (check()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Presses button on the current page, launches the activity it started, and searches that
     * window depth-first for the first RecyclerView. The grid is measured and laid out by hand at
     * 1080 by 1920 so that findViewHolderForAdapterPosition has bound holders to return. Position
     * 1 is tapped only once two items are loaded, and the call then waits until the album
     * finishes.
     */
    private fun ProviderProfileActivity.album(button: Int) {
        page().requireView().findViewById<View>(button).performClick()
        val album = Host.next(this)!!
        fun find(v: View): RecyclerView? = v as? RecyclerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val grid = find(album.window.decorView)!!
        waitFor { grid.adapter?.itemCount == 2 }
        grid.measure(0, 0)
        grid.layout(0, 0, 1080, 1920)
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitFor { album.isFinishing }
    }

    private fun ProviderProfileActivity.page(): Fragment {
        // Half a second of looper time lets the page change run. computeScroll completes the
        // pager's scroll, and settle waits for the requests the new page sends. first throws if no
        // fragment is resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        viewPager.computeScroll()
        Host.settle()
        return supportFragmentManager.fragments.first { it.isResumed }
    }

    private fun ProviderProfileActivity.next(): Fragment {
        // Continue is pressed and its requests are awaited before reading the page. Whether the
        // pager actually moves is up to the wizard's own checks, as the refused steps below show.
        btnContinue.performClick()
        Host.settle()
        return page()
    }

    /**
     * Writes a 4 by 4 PNG at name under external storage, creating its folders first. The same PNG
     * bytes are written whatever the extension, so docs/cedula.pdf also holds an image.
     */
    private fun file(name: String) = File(Environment.getExternalStorageDirectory(), name).apply {
        parentFile!!.mkdirs()
        outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Taps slot on the current page, launches the picker it started, and clicks the row whose item
     * equals the file's path, so the picker must list plain path strings; first throws if the file
     * is missing from the list. deliverResult works only because Host.next recorded the wizard as
     * the parent of a start for result.
     */
    private fun ProviderProfileActivity.pick(slot: Int, file: File) {
        page().requireView().findViewById<View>(slot).performClick()
        val picker = Host.next(this)!!
        val list = picker.findViewById<ListView>(android.R.id.list)
        list.performItemClick(null, (0 until list.count).first { list.getItemAtPosition(it) == file.path }, 0)
        Host.deliverResult(picker)
    }

    // Job 14: the five steps, then editUsrPro with the files, the created dialog and the dashboard.
    @Test
    fun wizardActivatesProvider() {
        val user = loginProvider()
        // Granted before launch, so every later page finds location, storage and camera already
        // allowed.
        shadowOf(Host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val wizard = Host.launch(ProviderProfileActivity::class.java)
        val here = Location("gps").apply { latitude = 19.43; longitude = -99.13 }
        // Set on the wizard's own LocationManager before any page reads it. The stored lat_lng
        // checked near the end is this location written as latitude,longitude.
        shadowOf(wizard.getSystemService(LocationManager::class.java)).setLastKnownLocation("gps", here)
        // The first page is a device grid, laid out by hand so its holders exist. Tapping position
        // 1 is what makes the first entry of disp carry id 1.
        val grid = wizard.page().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        grid.measure(0, 0)
        grid.layout(0, 0, 1080, 1920)
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val contact = wizard.next()
        // Leaving the first page already saves the chosen device: getUsrPro lists it in disp
        // before the rest of the profile is sent.
        val disp = post("getUsrPro", "id" to user.id).asJsonArray[0].asJsonObject["disp"].asJsonArray
        assertEquals(1, disp[0].asJsonObject["id_dispositivos"].asInt)
        contact.requireView().findViewById<TextView>(R.id.etDescription).text = "Reparo celulares"
        contact.requireView().findViewById<TextView>(R.id.etPhone).text = "5511112222"
        val location = wizard.next()
        location.requireView().findViewById<TextView>(R.id.etAddress).text = "Zócalo 1"
        wizard.next()
        // Continue on the documents page with no ID file chosen keeps the wizard there and shows
        // the add_id_file toast.
        wizard.btnContinue.performClick()
        assertEquals(wizard.getString(R.string.add_id_file), ShadowToast.getTextOfLatestToast())
        wizard.pick(R.id.llId, file("id.png"))
        wizard.pick(R.id.llDocument, file("docs/cedula.pdf"))
        assertEquals(wizard.getString(R.string.document_added), wizard.page().requireView().findViewById<TextView>(R.id.tvDocument).text)
        val images = wizard.next()
        // Must come before the first album call, which opens the screen whose grid the test waits
        // on.
        Robolectric.setupContentProvider(Media::class.java, "media")
        file("DCIM/foto.png")
        wizard.album(R.id.btnAddCover)
        // A cover alone is refused: Continue asks for an image with a toast.
        wizard.btnContinue.performClick()
        assertEquals(wizard.getString(R.string.add_image), ShadowToast.getTextOfLatestToast())
        wizard.album(R.id.btnAddImage)
        assertEquals(View.GONE, images.requireView().findViewById<View>(R.id.ivPlusImage).visibility)
        wizard.btnContinue.performClick()
        // The last Continue sends the whole profile. Once settled, the status is Activo and a
        // dialog with btnAccept is showing.
        Host.settle()
        val stored = post("getUsrPro", "id" to user.id).asJsonArray[0].asJsonObject
        assertEquals("Activo", stored["Estatus"].asString)
        assertEquals("Reparo celulares", stored["descr"].asString)
        assertEquals("19.43,-99.13", stored["lat_lng"].asString)
        assertEquals("Zócalo 1", stored["dir"].asString)
        // Accepting starts the dashboard, which stays open for an active provider, unlike in
        // inactiveProviderSentToProfile.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btnAccept).performClick()
        val dashboard = Host.next(wizard)!!
        assertEquals(DashboardActivityP::class.java, dashboard.javaClass)
        assertFalse(dashboard.isFinishing)
    }

    // Job 14: no device chosen is refused with a toast.
    @Test
    fun noDeviceIsRefused() {
        loginProvider()
        val wizard = Host.launch(ProviderProfileActivity::class.java)
        wizard.btnContinue.performClick()
        Host.settle()
        assertEquals(wizard.getString(R.string.select_a_device), ShadowToast.getTextOfLatestToast())
        // The pager has not moved from page 0.
        assertEquals(0, wizard.viewPager.currentItem)
    }

    // Job 14: an inactive provider is sent from the dashboard back to the profile with the alert.
    @Test
    fun inactiveProviderSentToProfile() {
        loginProvider()
        val splash = Host.launch(SplashScreenActivity::class.java)
        // The splash moves on through a delayed post, so one second of looper time passes before
        // its started activity is taken.
        Host.advance(1000)
        val dashboard = Host.next(splash)!!
        assertEquals(DashboardActivityP::class.java, dashboard.javaClass)
        assertTrue(dashboard.isFinishing)
        assertEquals(ProviderProfileActivity::class.java, Host.next(dashboard)!!.javaClass)
        // Host.next consumed the start of the wizard, so this proves the dashboard started nothing
        // else.
        assertNull(shadowOf(dashboard).nextStartedActivity)
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(dashboard.getString(R.string.user_inactive), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    // Job 14: a wizard recreated on its second step goes on; a denied location offers this app's settings
    @Test
    fun recreatedWizardGoesOn() {
        val user = loginProvider()
        // With a device already stored for the user, the first next can leave the device page
        // without a tap.
        post("addDisPro", "id" to user.id, "lstDis" to "1")
        val screen = Robolectric.buildActivity(ProviderProfileActivity::class.java).setup()
        Host.settle()
        screen.get().next()
        // recreate rebuilds the activity as a configuration change would. The new instance is
        // expected to resume on the page it had reached, so one more next lands on page 2.
        val wizard = screen.recreate().get()
        Host.settle()
        wizard.next()
        assertEquals(2, wizard.viewPager.currentItem)
        val asked = shadowOf(wizard).lastRequestedPermission
        // The location permission the wizard asked for is answered as denied. The wizard then
        // shows a snackbar whose action opens the app details screen, seen in the package URI of
        // the started intent.
        wizard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        wizard.findViewById<View>(R.id.snackbar_action).performClick()
        assertEquals("package:${wizard.packageName}", shadowOf(wizard).nextStartedActivity.dataString)
    }
}
