package com.welderix.appifix.fragments.provider

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.welderix.appifix.R
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.helpers.toast
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumConfig
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.AlbumLoader

import kotlinx.android.synthetic.main.fragment_provider_profile5.*

import java.util.ArrayList
import java.util.Locale

class ProviderProfile5Fragment : Fragment() {
    private val TAG = "ProviderProfile5"
    /**
     * This code is used only for the camera permission request. Album results come back through
     * the onResult callback, not onActivityResult.
     */
    private val CAMERA_REQUEST_CODE = 451
    private var chooseMainImage = true
    private var hasImage = false
    private var hasCover = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_provider_profile5, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Album's configuration is set again each time the view is created, before any
        // Album.image() call in takeImage(). MediaLoader makes the album grid load thumbnails
        // through Glide.
        Album.initialize(AlbumConfig.newBuilder(context!!)
            .setAlbumLoader(MediaLoader())
            .setLocale(Locale.getDefault())
            .build())
        initViews()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (grantResults.isEmpty()) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.")
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                Log.i(TAG, "Permission granted, updates requested, starting location updates")
                // The grant resumes the interrupted tap. chooseMainImage still holds the value
                // from the button that started it.
                takeImage()
            } else {
                // Permission denied.

                // Notify the user via a SnackBar that they have rejected the permission and offer
                // a way to the App settings screen.
                showSnackbar(R.string.permission_denied_explanation, R.string.settings,
                    View.OnClickListener {
                        // Build intent that displays the App settings screen.
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        val uri = Uri.fromParts("package",
                            context!!.packageName, null)
                        intent.data = uri
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    })
            }
        }
    }

    private fun initViews() {
        // Existing server images are shown and set the has* flags. The upload fields stay empty
        // until a new pick.
        val user = SessionManager.session(context).user
        if (!user.image.isNullOrEmpty()) {
            Glide.with(context!!).load(user.image).into(ivImage)
            ivPlusImage.visibility = View.GONE
            hasImage = true
        }
        if (!user.coverImage.isNullOrEmpty()) {
            Glide.with(context!!).load(user.coverImage).into(ivCover)
            ivPlusCover.visibility = View.GONE
            hasCover = true
        }
        btnAddImage.setOnClickListener {
            chooseMainImage = true
            takeImage()
        }
        btnAddCover.setOnClickListener {
            chooseMainImage = false
            takeImage()
        }
    }

    /**
     * Request a permission.
     */
    private fun requestPermissions() {
        val shouldProvideRationale: Boolean = shouldShowRequestPermissionRationale(
            Manifest.permission.CAMERA)
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            showSnackbar(R.string.rationale_permissions, android.R.string.ok,
                View.OnClickListener {
                    // Request permission. It's possible this can be auto answered if device policy
                    // sets the permission in a given state or the user denied the request
                    // previously and checked "Never ask again".
                    requestPermissions(kotlin.arrayOf(Manifest.permission.CAMERA),
                        CAMERA_REQUEST_CODE)
                })
        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and checked "Never ask again".
            requestPermissions(kotlin.arrayOf(Manifest.permission.CAMERA),
                CAMERA_REQUEST_CODE)
        }
    }

    /**
     * Shows a [Snackbar].
     *
     * @param mainTextStringId The id for the string resource for the Snackbar text.
     * @param actionStringId   The text of the action item.
     * @param listener         The listener associated with the Snackbar action.
     */
    private fun showSnackbar(
        mainTextStringId: Int, actionStringId: Int,
        listener: View.OnClickListener
    ) {
        Snackbar.make(
            requireView().findViewById(R.id.llContentProviderProfile5),
            getString(mainTextStringId),
            Snackbar.LENGTH_INDEFINITE)
            .setAction(getString(actionStringId), listener).show()
    }

    private fun takeImage() {
        if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) {
            // Only CAMERA is checked before opening the album. It is single choice in a 3-column
            // grid with a camera tile.
            Album.image(this) // Image selection.
                .singleChoice()
                .camera(true)
                .columnCount(3)
                .onResult(object : Action<ArrayList<AlbumFile>> {
                    override fun onAction(result: ArrayList<AlbumFile>) {
                        // An empty result, such as a cancel, leaves the session and views
                        // untouched.
                        if (result.isNotEmpty()) {
                            val file: AlbumFile = result[0]
                            if (chooseMainImage) {
                                val user = SessionManager.session(context!!).user
                                // The picked path is kept on the session user and previewed at
                                // once. hasImage is not changed, so validateImages() relies on
                                // this field.
                                user.uploadImage = file.path

                                Glide.with(context!!).load(file.path).into(ivImage)
                                ivPlusImage.visibility = View.GONE
                            } else {
                                val user = SessionManager.session(context!!).user
                                user.uploadCover = file.path

                                Glide.with(context!!).load(file.path).into(ivCover)
                                ivPlusCover.visibility = View.GONE
                            }
                        }
                    }
                })
                .start()
        } else {
            requestPermissions()
        }
    }

    /**
     * The main image is checked before the cover, and the check stops at the first missing one
     * with a single toast.
     */
    fun validateImages(): Boolean {
        val user = SessionManager.session(context!!).user
        if (!hasImage) {
            if (user.uploadImage.isNullOrEmpty()) {
                toast(R.string.add_image)
                return false
            }
        }
        if (!hasCover) {
            if (user.uploadCover.isNullOrEmpty()) {
                toast(R.string.add_cover)
                return false
            }
        }
        return true
    }

    /**
     * Both overloads end in Glide. The AlbumFile form forwards the file's path to the URL form.
     */
    class MediaLoader : AlbumLoader {
        override fun load(imageView: ImageView, albumFile: AlbumFile) {
            load(imageView, albumFile.path)
        }

        override fun load(imageView: ImageView, url: String) {
            Glide.with(imageView.context).load(url).into(imageView)
        }
    }

}
