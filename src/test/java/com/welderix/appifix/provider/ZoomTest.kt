/*
 * Checks the image viewer screen. It pages through the paths given in the images extra and shows
 * each picture. An empty entry falls back to the white logo, and the close button finishes the
 * screen. loaded polls the main looper until an image view has a drawable.
 */
package com.welderix.appifix.provider

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.welderix.appifix.AppTest
import com.welderix.appifix.R
import com.welderix.appifix.activities.ZoomActivity
import com.welderix.appifix.start.Host
import kotlinx.android.synthetic.main.activity_zoom.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class ZoomTest : AppTest() {
    /**
     * Up to 500 rounds of idling with 10 ms sleeps, about five seconds. The view is returned
     * either way, so a view still empty fails at the BitmapDrawable cast that follows.
     */
    private fun loaded(view: ImageView): ImageView {
        for (i in 0 until 500) {
            if (view.drawable != null) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return view
    }

    // Job 21: the images are paged, an empty URL shows the placeholder.
    @Test
    fun pagesImagesWithPlaceholder() {
        val photo = File(Host.app.cacheDir, "photo.png")
        // A solid red 8 by 8 PNG, so any pixel of the loaded bitmap identifies the photo.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val zoom = Host.launch(ZoomActivity::class.java, Intent(Host.app, ZoomActivity::class.java)
                .putExtra("images", arrayListOf(photo.path, "")))
        val pager = zoom.cvZoom.getChildAt(0) as ViewPager
        assertEquals(2, pager.adapter!!.count)
        val first = loaded(pager.getChildAt(0).findViewById(R.id.zoomageViewSZoom))
        assertEquals(Color.RED, (first.drawable as BitmapDrawable).bitmap.getPixel(0, 0))
        pager.currentItem = 1
        Host.settle()
        // After the move, the second page is whichever pager child is not the first page's image
        // view, compared by identity.
        val second = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<ImageView>(R.id.zoomageViewSZoom) }
                .first { it !== first }
        // The empty path is expected to show apifix_logo_white. Only the top-left pixel of each
        // bitmap is compared.
        val logo = BitmapFactory.decodeResource(zoom.resources, R.drawable.apifix_logo_white)
        assertEquals(logo.getPixel(0, 0), (loaded(second).drawable as BitmapDrawable).bitmap.getPixel(0, 0))
        zoom.ivCloseZoom.performClick()
        assertTrue(zoom.isFinishing)
    }
}
