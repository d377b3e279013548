/*
 * Shows the details of one service request that was passed in through the launching intent:
 * contact buttons, an image carousel, the device type, text fields, the distance from the session
 * user, and a map pin. onCreate reads the request into the request field and then runs initViews
 * and initRequestInfo. onMapReady reads the same field later, when the map fragment hands over its
 * GoogleMap. Callers build the launch intent with newIntent.
 */
package com.welderix.appifix.activities.provider

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.welderix.appifix.R
import com.welderix.appifix.activities.ZoomActivity
import com.welderix.appifix.helpers.call
import com.welderix.appifix.helpers.distanceTo
import com.welderix.appifix.helpers.findDevice
import com.welderix.appifix.helpers.getLatLngObj
import com.welderix.appifix.helpers.sendEmail
import com.welderix.appifix.helpers.sms
import com.welderix.appifix.helpers.whatsapp
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.models.Request
import com.welderix.appifix.models.RequestImage
import com.synnapps.carouselview.CarouselView
import java.util.ArrayList

class OpportunityDetailsActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Assigned once in onCreate from the intent extra. The click handlers, the carousel listener
     * and onMapReady all read it later.
     */
    private lateinit var request: Request

    companion object {

        const val EXTRA_REQUEST = "extra.request.opportunity.details"

        /**
         * Stores the request under EXTRA_REQUEST. onCreate reads it back with getSerializableExtra
         * and casts it to Request.
         */
        fun newIntent(context: Context, request: Request): Intent {
            val intent = Intent(context, OpportunityDetailsActivity::class.java)
            intent.putExtra(EXTRA_REQUEST, request)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_opportunity_details)

        // The safe cast means that if R.id.map holds no SupportMapFragment, no map callback is
        // registered and onMapReady is never called.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment
        mapFragment?.getMapAsync(this)

        val request = intent.getSerializableExtra(EXTRA_REQUEST)

        // The views are filled only when the extra is present. Without it, the screen keeps the
        // layout's defaults.
        request?.apply {
            this@OpportunityDetailsActivity.request = request as Request
            initViews()
            initRequestInfo()
        }
    }

    /**
     * Finishes the activity and plays the left-to-right slide in place of the default transition.
     * The toolbar's navigation icon routes here too.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
    }

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Each handler reads the request fields at click time, so it uses the value set in
        // onCreate.
        findViewById<AppCompatButton>(R.id.btnCall).setOnClickListener {
            call(request.phoneCode, request.phone)
        }

        findViewById<AppCompatButton>(R.id.btnWhatsapp).setOnClickListener {
            whatsapp(request.phoneCode, request.phone)
        }

        findViewById<AppCompatButton>(R.id.btnMessage).setOnClickListener {
            sendEmail(request.email)
        }

        findViewById<AppCompatButton>(R.id.btnSms).setOnClickListener {
            sms(request.phone)
        }
    }

    private fun initRequestInfo() {
        // The request's own list is used directly, so adding the placeholder entry also changes
        // request.images. Both the carousel listener and the zoom intent read that list later.
        val images: MutableList<RequestImage> = request.images!!
        // An empty image entry makes the carousel show the placeholder logo
        if (images.isEmpty()) images.add(RequestImage(null))

        findViewById<CarouselView>(R.id.carouselView).pageCount = images.size
        // For each page, a null or empty img loads the white logo drawable instead of an image
        // source. Tapping any page opens ZoomActivity with every image's img value, including the
        // null from a placeholder entry.
        findViewById<CarouselView>(R.id.carouselView).setViewListener { position ->
            val customView: View = layoutInflater.inflate(R.layout.view_image_padding_bottom, null)
            val img = request.images?.get(position)?.img
            Glide.with(this@OpportunityDetailsActivity).load(if (img.isNullOrEmpty()) R.drawable.apifix_logo_white else request.images!![position].img).into(customView.findViewById<ImageView>(R.id.paddingImageView))

            customView.setOnClickListener {
                val intent = Intent(this@OpportunityDetailsActivity, ZoomActivity::class.java)
                intent.putExtra("images", ArrayList(request.images!!.map { it.img }))
                startActivity(intent)
            }
            customView
        }

        val latLng = request.latLng.getLatLngObj()
        if (latLng != null) {
            // The distance is shown only when both the request and the session user yield
            // coordinates. It is written into the address label through the km_distance string.
            SessionManager.session(this).user.getLatLngObj()?.let {
                val distance = latLng.distanceTo(it)

                findViewById<TextView>(R.id.tvRequestAddress).text = getString(R.string.km_distance, distance.toString())
            }
        }
        // deviceId is converted to Int for the lookup. If no device matches, the device name and
        // icon keep their layout defaults.
        val device = this@OpportunityDetailsActivity.findDevice(request.deviceId!!.toInt())
        if (device != null) {
            findViewById<TextView>(R.id.tvRequestDeviceName).setText(device.titleResource)
            findViewById<ImageView>(R.id.ivRequestDevice).setImageResource(device.imageResource!!)
        }
        findViewById<TextView>(R.id.tvUserName).text = request.name
        findViewById<TextView>(R.id.tvRequestStreet).text = request.address
        findViewById<TextView>(R.id.tvRequestPhone).text = request.phone
        findViewById<TextView>(R.id.tvRequestEmail).text = request.email
        findViewById<TextView>(R.id.tvRequestSchedule).text = request.schedule
        findViewById<TextView>(R.id.tvRequestUrgency).text = request.urgency
        findViewById<TextView>(R.id.tvRequestBudget).text = request.budget
        findViewById<TextView>(R.id.tvRequestDescription).text = request.description
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        // Turns off the my-location layer. When the request has coordinates, the camera animates
        // to them at zoom 17 and a dark pin titled with the requester's name is added. Without
        // coordinates, the map keeps its default camera and shows no marker.
        googleMap?.isMyLocationEnabled = false
        val latLng = request.latLng.getLatLngObj()

        if (latLng != null) {
            googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.00F));
            googleMap?.addMarker(MarkerOptions().position(latLng).title(request.name).icon(BitmapDescriptorFactory.fromResource(R.drawable.icn_pin_dark)))
        }
    }
}
