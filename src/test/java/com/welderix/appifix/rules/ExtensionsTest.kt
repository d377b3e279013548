/*
 * Checks the helper extensions for dates, coordinates, device ids, star rows and push types
 * against fixed inputs and their expected outputs.
 */
package com.welderix.appifix.rules

import android.widget.ImageView
import com.google.android.gms.maps.model.LatLng
import com.welderix.appifix.AppTest
import com.welderix.appifix.R
import com.welderix.appifix.helpers.*
import com.welderix.appifix.models.Request
import com.welderix.appifix.models.User
import com.welderix.appifix.start.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ExtensionsTest : AppTest() {
    @Test // formatToDate: default and given patterns, unparsable text unchanged, null empty; underLine of null empty
    fun dates() {
        assertEquals("", (null as String?).underLine().toString())
        assertEquals("05 Mar 2024", "2024-03-05".formatToDate())
        assertEquals("05/03/24", "2024-03-05 10:00:00".formatToDate("yyyy-MM-dd HH:mm:ss", "dd/MM/yy"))
        assertEquals("ayer", "ayer".formatToDate())
        assertEquals("", (null as String?).formatToDate())
    }

    @Test // places: text to LatLng, User's fallback to (0,0), distance in whole kilometres rounded
    fun places() {
        // Writes a LatLng as latitude,longitude; the !! makes a null result fail at this point.
        fun text(l: LatLng?) = "${l!!.latitude},${l.longitude}"
        assertEquals("19.43,-99.13", text("19.43,-99.13".getLatLngObj()))
        assertNull("1,2,3".getLatLngObj())
        // The text null,null does not parse, and User then falls back to 0,0 instead of null.
        assertEquals("0.0,0.0", text(User().apply { latLng = "null,null" }.getLatLngObj()))
        // Along a meridian, 0.01 degrees is about 1.11 km, which gives 1. Then 0.015 degrees is
        // about 1.67 km, rounded to 2, and a whole degree is about 111 km.
        assertEquals(1, LatLng(0.0, 0.0).distanceTo(LatLng(0.01, 0.0)))
        assertEquals(2, LatLng(0.0, 0.0).distanceTo(LatLng(0.015, 0.0)))
        assertEquals(111, LatLng(0.0, 0.0).distanceTo(LatLng(1.0, 0.0)))
    }

    @Test // findDevice by id, stars filled up to the rate and reset, an unknown push type gives no intent
    fun devicesStarsIntents() {
        assertEquals(R.string.d_server, Host.app.findDevice(9)!!.titleResource)
        assertNull(Host.app.findDevice(99))
        // filled counts the views whose drawable was created from the yellow star resource.
        val stars = ArrayList((1..5).map { ImageView(Host.app) })
        fun filled() = stars.count { shadowOf(it.drawable).createdFromResId == R.drawable.icn_start_yellow }
        4.rateWithArray(stars)
        assertEquals(4, filled())
        // Rating 2 after 4 must empty the third and fourth stars, so rateWithArray has to set
        // every star, not only the filled ones.
        2.rateWithArray(stars)
        assertEquals(2, filled())
        assertEquals(R.drawable.icn_star_empty, shadowOf(stars[4].drawable).createdFromResId)
        assertNull(Host.app.handleIntent("otro", Request()))
    }
}
