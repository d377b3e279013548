/*
 * Lets a provider choose a location on a Google map and fills an address field by
 * reverse-geocoding whichever point the camera settles on. The map arrives asynchronously after
 * onViewCreated. Once it is ready, each camera-idle event calls setAddress, which updates city,
 * country and the address text. Camera moves come from three sources: the session user's stored
 * coordinates, the device's last known fix, or a Places autocomplete pick. Each goes through
 * animateCamera, so the idle listener geocodes the final point again. Location permission is
 * checked only on the first resume, and saveUser copies the camera centre and the address text
 * into the session user.
 */
package com.welderix.appifix.fragments.provider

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
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.helpers.toast

import java.io.IOException
import java.util.Locale

class ProviderProfile3Fragment: Fragment(),OnMapReadyCallback{
    private var mMap: GoogleMap? = null
    /**
     * Request codes route results: PLACES_REQUEST_CODE is matched in onActivityResult and
     * LOCATION_REQUEST_CODE in onRequestPermissionsResult.
     */
    private val PLACES_REQUEST_CODE = 213
    private val LOCATION_REQUEST_CODE = 324
    private val TAG = "ClientRequest3Fragment"

    /**
     * Stays empty until a geocode succeeds; after that it is the locality, else the sub-admin
     * area, else "NE".
     */
    var city : String = ""

    /**
     * Unlike city, this keeps its previous value when the geocoder returns no country name.
     */
    var country : String = ""



    /**
     * Lets the permission check and initial positioning run only on the first onResume, so coming
     * back from the autocomplete screen or settings does not move the camera back.
     */
    private var resumedOnce = false


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_map_and_location, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Places must be initialized before the autocomplete intent is built in the button handler
        // set up by initViews.
        Places.initialize(activity!!.applicationContext, getString(R.string.google_apikey));
        val mapFragment = childFragmentManager.findFragmentById(R.id.map)
                as? SupportMapFragment
        // Until onMapReady runs, mMap is null and every mMap?. call is skipped. An early
        // goToActualLocation then only geocodes, without moving the camera.
        mapFragment?.getMapAsync(this)
        initViews()
    }

    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_REQUEST_CODE) {
            when {
                // An empty result array means the permission request was interrupted, so only a
                // log entry is written.
                grantResults.isEmpty() -> Log.i(TAG, "User interaction was cancelled.")
                grantResults[0] == PackageManager.PERMISSION_GRANTED -> {
                    Log.i(TAG, "Permission granted, updates requested, starting location updates")
                    goToActualLocation()
                    // The my-location layer is switched on only here, after a grant; onMapReady
                    // starts it switched off.
                    mMap?.isMyLocationEnabled = true

                }
                else -> {
                    // On denial, an indefinite snackbar offers a shortcut to this app's details
                    // page in system settings, where the user can grant the permission by hand.
                    showSnackbar(R.string.permission_denied_explanation, R.string.settings, View.OnClickListener {
                        val intent = Intent().apply {
                            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            data = Uri.fromParts("package", context!!.packageName, null)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK

                        }
                        startActivity(intent)
                    })
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            PLACES_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A null intent with RESULT_OK is ignored.
                    if (data != null) {

                        val place = Autocomplete.getPlaceFromIntent(data!!)
                        val latLng: LatLng? = place.latLng
                        if (latLng != null) {
                            // A place without coordinates is only logged, leaving the map and
                            // address unchanged.
                            go(latLng)
                        }
                        Log.i(TAG, "Place: " + place.name + ", " + place.id)
                    }

                } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                    // The status is null when no intent came back, and then "null" is logged.
                    val status = data?.let { Autocomplete.getStatusFromIntent(it) }
                    Log.i(TAG, status.toString())
                }
            }
        }
    }


    @SuppressLint("MissingPermission")
    override fun onMapReady(map: GoogleMap?) {
        mMap = map
        this.mMap?.let {
            mMap?.isMyLocationEnabled = false

        }

        mMap?.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                // Copying the camera target into a new LatLng before geocoding.
                val latLng = mMap?.cameraPosition?.target!!
                setAddress(LatLng(latLng.latitude,latLng.longitude))
            }
        })
        val session = SessionManager.session(context!!)
        val user = session.user

        // Restores the saved position when the user has one; otherwise the map keeps its default
        // camera until another move happens.
        if (!user.latLng.isNullOrEmpty()) user.getLatLngObj()?.let { go(it) }
    }

    override fun onResume() {
        super.onResume()
        if (!resumedOnce){
            if (ActivityCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Without the fine-location grant, nothing is positioned here; positioning happens
                // in onRequestPermissionsResult if the user grants it.
                requestPermissions()
            }else {
                val session = SessionManager.session(context!!)
                val user = session.user

                // When no position is stored, the device's own location is used. Otherwise the
                // stored coordinates are parsed and shown.
                if (user.latLng.isNullOrEmpty()) {
                    goToActualLocation()
                }
                else user.getLatLngObj()?.let { go(it) }

            }
            resumedOnce = true
        }
    }

    private fun initViews() {
        // The save switch in the shared layout is hidden on this screen.
        requireView().findViewById<Switch>(R.id.switchSave).visibility = View.GONE
        requireView().findViewById<Button>(R.id.btnOpenPlace).setOnClickListener {
            // LAT_LNG must be among the requested fields, because onActivityResult moves the map
            // only when the returned place has coordinates.
            val fields = arrayListOf(Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG)
            val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(context!!)
            startActivityForResult(intent,PLACES_REQUEST_CODE)
        }
        requireView().findViewById<ImageView>(R.id.ivGoToMyLocation).setOnClickListener { goToActualLocation() }
    }

    private fun requestPermissions() {
        val shouldProvideRationale =
            shouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION
            )

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            // With a rationale shown, the system dialog appears only after the user taps OK on the
            // snackbar.
            showSnackbar(R.string.rationale_permissions, android.R.string.ok,View.OnClickListener {
                // Request permission
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),LOCATION_REQUEST_CODE)
            })
        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and ticked the 'Don't ask again' checkbox.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),LOCATION_REQUEST_CODE)
        }
    }

    private fun showSnackbar(mainTextStringId: Int, actionStringId: Int,listener : View.OnClickListener) {
        // An indefinite snackbar stays on screen until its action is tapped or it is dismissed.
        Snackbar.make(requireView().findViewById<LinearLayout>(R.id.llContentClientRequest3),
                getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId),listener).show()
    }

    @SuppressLint("MissingPermission")
    private fun goToActualLocation() {
        val locationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The GPS provider's cached fix is tried first. It is null when that provider has never
        // produced a fix.
        val location = locationManager.getLastKnownLocation("gps")
        location?.let { loc ->
            val position = LatLng(loc.latitude,loc.longitude)
            setAddress(position)
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(position,17F))
        }?: getBestLocation(locationManager)
    }

    @SuppressLint("MissingPermission")
    private fun getBestLocation(locationManager: LocationManager) {
        // Only enabled providers are scanned, each through its cached last fix; no new location
        // updates are requested.
        val providers = locationManager.getProviders(true)
        var bestLocation: Location? = null
        for (provider in providers) {
            val location = locationManager.getLastKnownLocation(provider) ?: continue
            // Accuracy is a radius in metres, so smaller is better. For example, fixes of 20 m and
            // 35 m leave the 20 m one as bestLocation.
            if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = location
            }
        }
        bestLocation?.let {
            val position = LatLng(it.latitude,it.longitude)
            setAddress(position)
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(position,17F))

        } ?: toast(R.string.searching_location)

    }

    private fun go(latLng: LatLng) {
        setAddress(latLng)
        // Zoom 17 is the level used by every programmatic move in this class.
        mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,17F))
    }

    private fun setAddress(latLng: LatLng) {
        // Locale.ENGLISH makes city and country come back in English whatever the device language
        // is.
        val geocoder = Geocoder(context!!, Locale.ENGLISH)
        // The lookup needs the geocoder service and the network, and throws without them.
        val addresses = try { geocoder.getFromLocation(latLng.latitude,latLng.longitude,1) } catch (e: IOException) { null }
        // A null result (from an IOException) or an empty one leaves city, country and the address
        // field unchanged.
        if (!addresses.isNullOrEmpty()) {
            val address = addresses[0].getAddressLine(0)

            // For example, a null locality and a sub-admin area of "X" give city "X". If both are
            // null, city becomes "NE".
            city = addresses[0].locality ?: addresses[0].subAdminArea ?: "NE"

            country = if (addresses[0].countryName != null) addresses[0].countryName else country

            // Filling the field overwrites anything the user typed there. saveUser later reads
            // this field.
            requireView().findViewById<TextInputEditText>(R.id.etAddress).setText(address)
        }
    }


    fun saveUser() {
        // Both coordinates come from the current camera centre, not from the last point that was
        // geocoded.
        val latitude = mMap?.cameraPosition?.target?.latitude
        val longitude = mMap?.cameraPosition?.target?.longitude


        val session = SessionManager.session(context!!)
        val user = session.user
        // Stored as "latitude,longitude", the same field onMapReady and onResume test and turn
        // back into a LatLng through getLatLngObj.
        user.latLng = "$latitude,$longitude"
        // The address is whatever the text field holds now, whether setAddress wrote it or the
        // user edited it.
        user.address = requireView().findViewById<TextInputEditText>(R.id.etAddress).text.toString()
    }


}
