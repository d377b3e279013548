/*
 * Checks the opportunity details screen, reached as a provider reaches it from the acquired tab.
 * It covers the map marker, the photo carousel, the distance text and the contact buttons, and
 * then a request with no location, photo or phone code. openAcquired does the shared setup through
 * the API and the list. Two helpers pull state out of the screen: the markers on the map, and the
 * intent started by the first carousel page.
 */
package com.welderix.appifix.provider

import android.content.Intent
import android.view.View.MeasureSpec
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.synnapps.carouselview.CarouselView
import com.welderix.appifix.AppTest
import com.welderix.appifix.R
import com.welderix.appifix.activities.ZoomActivity
import com.welderix.appifix.activities.provider.OpportunitiesActivity
import com.welderix.appifix.activities.provider.OpportunityDetailsActivity
import com.welderix.appifix.models.Request
import com.welderix.appifix.start.Host
import kotlinx.android.synthetic.main.activity_opportunity_details.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OpportunityDetailsTest : AppTest() {
    /** The provider acquires [request], then opens it from the acquired tab. */
    private fun openAcquired(request: Request, providerLatLng: String): OpportunityDetailsActivity {
        // The provider gets credits by coupon, and addSolicitudUsr is then posted with the
        // request, so it shows at row 0 of the acquired page when the activity loads.
        val provider = loginProvider()
        post("editUsrPro", "id" to provider.id, "lat_lng" to providerLatLng)
        post("addCupon", "id" to provider.id, "cupon" to "CREDITO10")
        post("addSolicitudUsr", "id" to provider.id, "idSol" to request.id!!)
        val opps = Host.launch(OpportunitiesActivity::class.java)
        opps.activeFragment.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).laidOutRow(0).performClick()
        return Host.next(opps) as OpportunityDetailsActivity
    }

    private fun OpportunityDetailsActivity.markers(): List<*> {
        var map: GoogleMap? = null
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        Host.settle()
        return map!!.markers
    }

    private fun OpportunityDetailsActivity.zoomFromCarousel(): Intent {
        // The first child of CarouselView is taken as its ViewPager. The pager is measured and
        // laid out at 1080 by 600 so that its first page view exists to be clicked.
        val pager = carouselView.getChildAt(0) as ViewPager
        pager.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY))
        pager.layout(0, 0, 1080, 600)
        pager.getChildAt(0).performClick()
        return shadowOf(this).nextStartedActivity
    }

    // Job 17: the map marker, the carousel to zoom, the distance and the contact buttons
    @Test
    fun markerCarouselDistanceAndContacts() {
        val request = requestOfNewClient(latLng = "19.4426,-99.1332", photo = true)
        // The request lies 0.01 degrees of latitude north of the provider, roughly 1.1 km, and the
        // test expects the distance shown as 1 km.
        val details = openAcquired(request, "19.4326,-99.1332")
        val marker = details.markers().single() as com.google.android.gms.maps.model.MarkerOptions
        assertEquals(19.4426, marker.position.latitude, 1e-9)
        assertEquals(-99.1332, marker.position.longitude, 1e-9)
        assertEquals(details.getString(R.string.km_distance, "1"), details.tvRequestAddress.text.toString())
        val zoom = details.zoomFromCarousel()
        assertEquals(ZoomActivity::class.java.name, zoom.component!!.className)
        assertEquals(arrayListOf(request.images!![0].img), zoom.getStringArrayListExtra("images"))
        val started = shadowOf(details)
        details.btnCall.performClick()
        // The call intent dials the stored code 52 before the phone number. WhatsApp gets the same
        // digits without the plus, the mail intent comes wrapped in a chooser (hence
        // EXTRA_INTENT), and the SMS uses the bare number.
        assertEquals("tel:+525511112222", started.nextStartedActivity.dataString)
        details.btnWhatsapp.performClick()
        started.nextStartedActivity.let {
            assertEquals("com.whatsapp", it.`package`)
            assertTrue(it.dataString!!.startsWith("https://api.whatsapp.com/send?phone=525511112222"))
        }
        details.btnMessage.performClick()
        assertEquals("mailto:c@example.com", started.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        details.btnSms.performClick()
        assertEquals("smsto:5511112222", started.nextStartedActivity.dataString)
    }

    // Job 17: without a location, photos or phone code: no marker, no distance, a placeholder to zoom, no call
    @Test
    fun requestWithoutPlacePhotosOrCode() {
        // code = "" leaves the phone code empty. With no latLng and no photo, the screen must show
        // no marker and no km text.
        val details = openAcquired(requestOfNewClient(code = ""), "19.4326,-99.1332")
        assertTrue(details.markers().isEmpty())
        assertTrue(!details.tvRequestAddress.text.contains("km"))
        // With no photos, the carousel still has one page, and zoom receives a list holding a
        // single null.
        assertEquals(arrayListOf<String?>(null), details.zoomFromCarousel().getStringArrayListExtra("images"))
        details.btnCall.performClick()
        // nextStartedActivity may be null, so this check passes both when nothing starts and when
        // something other than a dial starts.
        assertNotEquals(Intent.ACTION_DIAL, shadowOf(details).nextStartedActivity?.action)
    }
}
