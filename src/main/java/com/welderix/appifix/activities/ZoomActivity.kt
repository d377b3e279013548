/*
 * Full-screen image viewer: reads the "images" string list from the intent and shows one zoomable
 * page per entry in the cvZoom carousel, loading each image with Glide. Null or empty entries show
 * the white app logo instead. When no list is passed, the carousel is left unconfigured.
 */
package com.welderix.appifix.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.jsibbold.zoomage.ZoomageView
import com.welderix.appifix.R
import kotlinx.android.synthetic.main.activity_zoom.*

class ZoomActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zoom)
        initViews()
    }

    private fun initViews() {
        ivCloseZoom.setOnClickListener {
            onBackPressed()
        }
        val imageList = intent.getStringArrayListExtra("images")
        if (imageList != null) {
            // The page count comes from the list size, so every position given to the view
            // listener indexes inside imageList.
            cvZoom.pageCount = imageList.size
            cvZoom.setViewListener { position ->
                val view =
                    layoutInflater.inflate(R.layout.screen_zoom, null)
                Glide.with(this)
                    .load(if (imageList[position].isNullOrEmpty())
                        R.drawable.apifix_logo_white else imageList[position])
                    .into(view.findViewById<ZoomageView>(R.id.zoomageViewSZoom))
                view
            }
        }
    }
}
