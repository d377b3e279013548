package com.welderix.appifix.fragments.client

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.welderix.appifix.R
import com.welderix.appifix.helpers.getLatLngObj
import com.welderix.appifix.helpers.toast
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.models.Request

import java.io.IOException
import java.util.Locale

class ClientRequest3Fragment : Fragment(), OnMapReadyCallback {

    private var mMap: GoogleMap? = null

    private val TAG = "ClientRequest3Fragment"

    private val PLACES_REQUEST_CODE = 213

    private val LOCATION_REQUEST_CODE = 324

    private var first: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_map_and_location, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Places must be initialized before the autocomplete intent is built in initViews.
        Places.initialize(activity!!.applicationContext, getString(R.string.google_apikey))
        (childFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment)?.getMapAsync(this)
        initViews()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_REQUEST_CODE) {
            if (grantResults.isEmpty()) {
                Log.i(TAG, "User interaction was cancelled.")
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permission granted, updates requested, starting location updates")
                goToActualLocation()
            } else {
                showSnackbar(R.string.permission_denied_explanation, R.string.settings, View.OnClickListener
                {
                    // Build intent that displays the App settings screen.
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    val uri = Uri.fromParts("package", context!!.packageName, null)
                    intent.data = uri
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                })
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PLACES_REQUEST_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    data?.let {
                        val place = Autocomplete.getPlaceFromIntent(data)
                        // A place without coordinates is logged but leaves the map where it is.
                        place.latLng?.run { go(this) }
                        Log.i(TAG, "Place: " + place.name + ", " + place.id)
                    }
                }
                AutocompleteActivity.RESULT_ERROR -> {
                    val status = data?.run { Autocomplete.getStatusFromIntent(this) }
                    Log.i(TAG, status.toString())
                }
                Activity.RESULT_CANCELED -> {
                    // The user canceled the operation.
                }
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap
        mMap?.apply {
            isMyLocationEnabled = false
            setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
                override fun onCameraIdle() {
                    // Each time the camera stops, the point under the map center is
                    // reverse-geocoded. Panning therefore keeps the address field in step with the
                    // center.
                    setAddress(mMap?.cameraPosition?.target!!.run {
                        LatLng(latitude, longitude)
                    })
                }

            })
        }
        // The first resume may have come before the map; the first centering runs now instead.
        if (isResumed) onResume()
    }

    override fun onResume() {
        super.onResume()
        // Runs only on the first resume with the map ready, so coming back from the place picker or
        // the settings screen does not re-center the map. The flag is set even when permission is
        // still being requested; after that, onRequestPermissionsResult moves the map. A request or
        // a saved location needs no permission; only the device location does.
        if (!first && mMap != null) {
            context!!.let {
                if (arguments?.get("request") != null || !SessionManager.session(it).stringLatLng.isNullOrEmpty()
                        || ActivityCompat.checkSelfPermission(it, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    SessionManager.session(it).run {
                        val stringLatLng = stringLatLng
                        (arguments?.get("request"))?.let {
                            fillRequestData(it as Request)
                        } ?: run {
                            // The switch shows whether a saved location exists. With none, the map
                            // starts at the device location.
                            if (stringLatLng.isNullOrEmpty()) {
                                goToActualLocation()
                                requireView().findViewById<Switch>(R.id.switchSave).isChecked = false
                            } else {
                                requireView().findViewById<Switch>(R.id.switchSave).isChecked = true
                                stringLatLng.getLatLngObj()?.apply {
                                    go(this)
                                }
                            }
                        }
                    }
                } else {
                    requestPermissions()
                }
            }
            first = true
        }
    }

    /********************************************************************************************************************
     * region               Init App support
     *********************************************************************************************************************/

    private fun initViews() {
        requireView().findViewById<Button>(R.id.btnOpenPlace).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Set the fields to specify which types of place data to
                // return after the user has made a selection.
                val fields = arrayListOf(Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG)

                // Start the autocomplete intent.
                val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                        .build(context!!)
                // The result comes back to onActivityResult under PLACES_REQUEST_CODE.
                startActivityForResult(intent, PLACES_REQUEST_CODE)
            }
        })

        requireView().findViewById<ImageView>(R.id.ivGoToMyLocation).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The device location needs the permission; without it, it is asked for first.
                if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    goToActualLocation()
                else
                    requestPermissions()
            }
        })

        requireView().findViewById<Switch>(R.id.switchSave).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The session changes only once the map has a camera target. Before that, toggling
                // the switch stores nothing.
                getValidPairAddress()?.let {
                    if (requireView().findViewById<Switch>(R.id.switchSave).isChecked) {
                        // Only the "lat,lng" text is saved. onResume later parses it back with
                        // getLatLngObj.
                        SessionManager.session(context).stringLatLng = it.first
                    } else {
                        SessionManager.session(context).stringLatLng = null
                    }
                }
            }

        })
    }

    /* endregion */

    /********************************************************************************************************************
     * region               Init Components
     *********************************************************************************************************************/

    private fun fillRequestData(request: Request) {
        request.latLng.getLatLngObj()?.apply { go(this) }
    }

    /* endregion */

    /********************************************************************************************************************
     * region               Permissions and snackbars for feedback
     *********************************************************************************************************************/

    /**
     * Requests the [android.Manifest.permission.ACCESS_FINE_LOCATION] permission.
     * If an additional rationale should be displayed, the user has to launch the request from
     * a SnackBar that includes additional information.
     */
    private fun requestPermissions() {
        val shouldProvideRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            showSnackbar(R.string.rationale_permissions, android.R.string.ok, View.OnClickListener {
                // Request permission. It's possible this can be auto answered if device policy
                // sets the permission in a given state or the user denied the request
                // previously and ticked the 'Don't ask again' checkbox.
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST_CODE)
            })
        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and ticked the 'Don't ask again' checkbox.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST_CODE)
        }
    }

    private fun showSnackbar(
            mainTextStringId: Int, actionStringId: Int,
            listener: View.OnClickListener
    ) {
        val container = requireView().findViewById<LinearLayout>(R.id.llContentClientRequest3)
        // LENGTH_INDEFINITE keeps the message visible until the user takes the action or it is
        // replaced.
        Snackbar.make(container, getString(mainTextStringId), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener).show()
    }

    /* endregion */

    /********************************************************************************************************************
     * region               View business logic
     *********************************************************************************************************************/

    private fun goToActualLocation() {
        val locationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { location ->
            location.run {
                LatLng(latitude, longitude).run {
                    setAddress(this)
                    // animateCamera returns Unit, so this let runs (and returns) only when mMap is
                    // non-null. With no map, control falls through to the fallback below.
                    mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(this, 17f))?.let { return }
                }
            }
        }

        // Without a GPS fix or a ready map, fall back to the most accurate known provider
        getBestLocation(locationManager)
    }

    @SuppressLint("MissingPermission")
    private fun getBestLocation(locationManager: LocationManager) {
        // Only enabled providers are included. An empty list leaves bestLocation null, and the
        // toast is shown instead.
        val providers = locationManager.getProviders(true)

        var bestLocation: Location? = null

        for (provider in providers) {

            val location = locationManager.getLastKnownLocation(provider)
            // A lower accuracy value is a smaller error radius, so a 12 m fix replaces a 40 m one.
            if (location != null && (bestLocation == null || location.accuracy < bestLocation.accuracy)) {
                bestLocation = location
            }
        }

        bestLocation?.let { location ->
            location.run {
                latitude.run {
                    LatLng(latitude, longitude).run {
                        setAddress(this)
                        // Returns only when the map exists. Otherwise the toast below is shown
                        // even though the address was set.
                        mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(this, 17f))?.let { return }
                    }
                }
            }
        }

        // Reached when no provider has a last known location, or when the map is not ready yet.
        toast(R.string.searching_location)
    }

    private fun go(placeLatLng: LatLng) {
        setAddress(placeLatLng)
        // Zoom 17 matches the level used by the location lookups.
        mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(placeLatLng, 17f))
    }

    /**
     * Stay empty until the first geocode. After that they hold "NE" when no value was found.
     */
    var city: String = ""
    var country: String = ""

    /**
     * Uses the first geocoder result only. With no result, or no geocoding service reached, the
     * address field keeps its previous text and only city and country are reset.
     */
    private fun setAddress(latLng: LatLng) {
        (try { Geocoder(context!!, Locale.ENGLISH).getFromLocation(latLng.latitude, latLng.longitude, 1) } catch (e: IOException) { null }).orEmpty().run {
            if (isNotEmpty()) {
                first().getAddressLine(0).let { address ->
                    first().locality?.let {
                        city = it
                    } ?: run {

                        city = first().subAdminArea ?: "NE"
                    }
                    country = first().countryName ?: "NE"
                    requireView().findViewById<TextInputEditText>(R.id.etAddress).setText(address)
                }
            } else {
                city = "NE"
                country = "NE"
            }
        }
    }

    /**
     * First is the camera center as "latitude,longitude", for example "19.4326,-99.1332". Second
     * is the current address text. Null while the map is not ready.
     */
    fun getValidPairAddress(): Pair<String, String>? {
        return mMap?.cameraPosition?.target?.latitude?.let { latitude ->
            mMap?.cameraPosition?.target?.longitude?.let { longitude ->
                "$latitude,$longitude" to requireView().findViewById<TextInputEditText>(R.id.etAddress).text.toString()
            }
        }
    }

    /* endregion */
}
