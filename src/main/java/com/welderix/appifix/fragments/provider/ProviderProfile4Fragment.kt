package com.welderix.appifix.fragments.provider

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.jaiselrahman.filepicker.activity.FilePickerActivity
import com.jaiselrahman.filepicker.config.Configurations
import com.jaiselrahman.filepicker.model.MediaFile
import com.welderix.appifix.R
import com.welderix.appifix.helpers.SessionManager
import com.welderix.appifix.helpers.toast

import kotlinx.android.synthetic.main.fragment_provider_profile4.*

class ProviderProfile4Fragment : Fragment() {
    private val TAG = "ProviderProfile4Fra"
    // This one code serves both the storage permission request and the picker launch, so both
    // callbacks below filter on it.
    private val FILE_PICKER_RC = 451
    // Set by the tap before pickFile() runs and read only when the picker returns. It outlives a
    // permission prompt, so a file picked after a grant still goes to the slot that was tapped.
    private var chooseId: Boolean = true
    // True only when the session user already had an identification image as the view was built.
    // validateDocs() then skips the upload path check for the ID.
    private var hasId: Boolean = false
    private var hasDocument: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_provider_profile4, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == FILE_PICKER_RC) {
            if (grantResults.isEmpty()) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.")
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                Log.i(TAG, "Permission granted, updates requested, starting location updates")
                // The grant resumes the interrupted tap: pickFile() checks the permission again
                // and now opens the picker.
                pickFile()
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_PICKER_RC && resultCode == Activity.RESULT_OK && data != null) {
            // Single choice mode is set in pickFile(), so only the first entry is used. A missing
            // or empty list is ignored without any message.
            val files: ArrayList<MediaFile>? = data.getParcelableArrayListExtra("MEDIA_FILES")
            if (files != null && files.isNotEmpty()) {
                val file: MediaFile? = files[0]
                if (file != null) {
                    if (chooseId) {
                        // Only the local file path is stored on the session user here.
                        // validateDocs() later reads it to accept the step.
                        val user = SessionManager.session(context!!).user
                        user.uploadIdPath = file.path
                        idAdded()
                    } else {
                        val user = SessionManager.session(context!!).user
                        user.uploadDocumentPath = file.path
                        docAdded()
                    }
                } else {
                    // This toast appears only when the first entry itself is null.
                    toast(R.string.error_loading_file)
                }
            }
        }
    }

    private fun initViews() {
        // Previously saved files mark their row as added but leave the upload paths empty. That is
        // why the has* flags exist.
        val user = SessionManager.session(context).user
        if (!user.identificationImage.isNullOrEmpty()) {
            hasId = true
            idAdded()
        }
        if (!user.doc2.isNullOrEmpty()) {
            hasDocument = true
            docAdded()
        }
        llId.setOnClickListener {
            chooseId = true
            pickFile()
        }
        llDocument.setOnClickListener {
            chooseId = false
            pickFile()
        }
    }

    /**
     * Request a permission.
     */
    private fun requestPermissions() {
        // This is true only after an earlier denial without "Don't ask again", so the rationale is
        // shown before asking again.
        val shouldProvideRationale: Boolean = shouldShowRequestPermissionRationale(
            Manifest.permission.READ_EXTERNAL_STORAGE)
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            showSnackbar(R.string.rationale_permissions, android.R.string.ok,
                View.OnClickListener {
                    // Request permission. It's possible this can be auto answered if device policy
                    // sets the permission in a given state or the user denied the request
                    // previously and checked "Never ask again".
                    requestPermissions(kotlin.arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        FILE_PICKER_RC)
                })
        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and checked "Never ask again".
            requestPermissions(kotlin.arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                FILE_PICKER_RC)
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
        // LENGTH_INDEFINITE keeps the bar until its action runs or it is dismissed. requireView()
        // throws if the view is already destroyed.
        Snackbar.make(
            requireView().findViewById(R.id.llContentProviderProfile4),
            getString(mainTextStringId),
            Snackbar.LENGTH_INDEFINITE
        )
            .setAction(getString(actionStringId), listener).show()
    }

    private fun pickFile() {
        var intent = Intent(context!!, FilePickerActivity::class.java)
        // The picker lists images plus pdf, doc and docx files, one pick at a time. Videos are
        // hidden.
        intent.putExtra("CONFIGS", Configurations.Builder()
            .setCheckPermission(true)
            .setSingleChoiceMode(true)
            .setShowImages(true)
            .setShowVideos(false)
            .setSuffixes("pdf", "doc", "docx")
            .setShowFiles(true)
            .build())

        // Without READ_EXTERNAL_STORAGE the picker is not started, and the permission flow is
        // entered instead.
        if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(intent, FILE_PICKER_RC)
        } else {
            requestPermissions()
        }
    }

    // This only changes the visuals. It does not set hasId.
    private fun idAdded() {
        ivId.setImageResource(R.drawable.icn_id_added)
        tvId.setText(R.string.document_added)
        tvId.setTextColor(ContextCompat.getColor(tvId.context, R.color.yellow_button))
    }

    private fun docAdded() {
        ivDocument.setImageResource(R.drawable.icn_document_added)
        tvDocument.setText(R.string.document_added)
        tvDocument.setTextColor(ContextCompat.getColor(tvDocument.context, R.color.yellow_button))
    }

    // Checks stop at the first missing item, ID before document, so at most one toast is shown.
    // Returns true when each item is either already saved or has a picked path.
    fun validateDocs(): Boolean {
        val user = SessionManager.session(context!!).user
        if (!hasId) {
            if (user.uploadIdPath.isNullOrEmpty()) {
                toast(R.string.add_id_file)
                return false
            }
        }
        if (!hasDocument) {
            if (user.uploadDocumentPath.isNullOrEmpty()) {
                toast(R.string.add_document_file)
                return false
            }
        }
        return true
    }

}
