package com.welderix.appifix.fragments.client

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.welderix.appifix.R
import com.welderix.appifix.helpers.inflate
import com.welderix.appifix.models.Request
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumConfig
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.AlbumLoader

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.UUID

import androidx.core.app.ActivityCompat

class ClientRequest4Fragment : Fragment() {

    private val TAG = "ClientRequest4Fragment"
    private val CAMERA_REQUEST_CODE = 451

    var mAlbumFiles = ArrayList<AlbumFile>()
    var mPhotoAdapter = PhotoAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_client_request4, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This must run before any binding, because bindPhotos reads
        // Album.getAlbumConfig().albumLoader to draw thumbnails.
        Album.initialize(
            AlbumConfig.newBuilder(context!!)
                .setAlbumLoader(MediaLoader())
                .setLocale(Locale.getDefault())
                .build()
        )

        // A recreated view starts from an empty list, so neither the placeholder nor the request's
        // images are added twice.
        mAlbumFiles.clear()
        if (null != arguments) {
            arguments?.get("request")?.let {
                fillRequestData(it as Request)
            }

        }

        initViews()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == CAMERA_REQUEST_CODE) {
            when {
                grantResults.isEmpty() ->
                    // If user interaction was interrupted, the permission request is cancelled and you
                    // receive empty arrays.
                    Log.i(TAG, "User interaction was cancelled.")

                // Only CAMERA is requested under this code, so the first result is the only one
                // checked.
                grantResults[0] == PackageManager.PERMISSION_GRANTED -> {
                    // Permission was granted.
                    Log.i(TAG, "Permission granted, updates requested, starting location updates")
                    takeImage()
                }

                else -> {
                    // This branch is also reached after "Never ask again", when the dialog can no
                    // longer appear. The action sends the user to the app's details screen in
                    // system settings instead.
                    showSnackbar(
                        R.string.permission_denied_explanation, R.string.settings,
                        View.OnClickListener {
                            // Build intent that displays the App settings screen.
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            val uri = Uri.fromParts(
                                "package",
                                context!!.packageName, null
                            )
                            intent.data = uri
                            // NEW_TASK opens the settings screen in its own task rather than in
                            // this app's back stack.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        })
                }
            }
        }
    }

    private fun initViews() {
        // The first entry is the camera placeholder cell, also when a cached image was added first
        mAlbumFiles.add(0, AlbumFile())
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context!!, 3)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = mPhotoAdapter
    }

    private fun fillRequestData(request: Request) {

        if (request.images != null) {
            for (i in 0 until request.images.size) {

                // Loads run asynchronously, so each image is appended when its own load finishes.
                // The grid order can therefore differ from the order in request.images.
                Glide.with(context!!)
                    .asBitmap()
                    .load(request.images[i].img)
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            // A load that finishes after the view is gone has no grid to fill.
                            if (view == null) return
                            // The downloaded bitmap is saved into MediaStore so it gets a file
                            // path like the ones returned by the picker.
                            val tempUri = getImageUri(context, resource)
                            // CALL THIS METHOD TO GET THE ACTUAL PATH
                            tempUri?.let {
                                val fileToUpload = getRealPathFromURI(it)
                                val albumFile = AlbumFile()
                                albumFile.path = fileToUpload
                                mAlbumFiles.add(albumFile)
                                mPhotoAdapter.notifyDataSetChanged()
                            }
                        }
                    })
            }
        }
    }

    private fun getImageUri(inContext: Context?, inImage: Bitmap): Uri? {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path =
            MediaStore.Images.Media.insertImage(activity!!.contentResolver, inImage, UUID.randomUUID().toString() + ".png", "drawing")
        // When the media store refuses the image, the compressed bytes go to a file of the app's own.
        return if (path != null) Uri.parse(path) else
            Uri.fromFile(File(activity!!.cacheDir, UUID.randomUUID().toString() + ".jpg").apply { writeBytes(bytes.toByteArray()) })
    }

    private fun getRealPathFromURI(contentURI: Uri): String? {
        val contentResolver = context!!.contentResolver!!
        val cursor = contentResolver.query(contentURI, null, null, null, null)
        val path: String?
        if (cursor == null) {
            path = contentURI.path
        } else {
            // Only the first row's DATA column is read. A content URI for a single image has one
            // row.
            cursor.moveToFirst()
            val index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            path = cursor.getString(index)
        }
        cursor?.close()
        return path
    }

    fun requestPermissions() {
        val shouldProvideRationale = shouldShowRequestPermissionRationale(
            Manifest.permission.CAMERA
        )

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            showSnackbar(R.string.rationale_permissions, android.R.string.ok,
                View.OnClickListener {
                    // Request permission
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
                })
        } else {

            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and checked "Never ask again".
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_REQUEST_CODE
            )
        }
    }

    private fun showSnackbar(
        mainTextStringId: Int,
        actionStringId: Int,
        listener: View.OnClickListener
    ) {
        // With LENGTH_INDEFINITE the bar stays until its action is tapped or it is dismissed.
        Snackbar.make(
            view!!.findViewById<LinearLayout>(R.id.llContentClientRequest4),
            getString(mainTextStringId),
            BaseTransientBottomBar.LENGTH_INDEFINITE
        )
            .setAction(getString(actionStringId), listener).show()
    }

    fun takeImage() {
        // With the placeholder counted, a grid of six cells has no room left for the picker.
        if (mAlbumFiles.size >= 6) return
        Album.image(this)
            .multipleChoice()
            .camera(true)
            .columnCount(3)
            .selectCount(6-mAlbumFiles.size)
            .onResult(object : Action<ArrayList<AlbumFile>> {
                override fun onAction(result: ArrayList<AlbumFile>) {

                    mAlbumFiles.addAll(result)
                    mPhotoAdapter.notifyDataSetChanged()

                }
            })
            .start()
    }

    fun getImages(): ArrayList<AlbumFile> {
        // albums is a copy of the list the adapter shows. Removing index 0 drops only the camera
        // placeholder, so the grid and a further call keep every image.
        val albums = ArrayList(mAlbumFiles)
        if (albums.size > 0)  albums.removeAt(0)
        return albums
    }

    inner class PhotoAdapter : RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>() {
        /**
         * The count includes the camera placeholder.
         */
        override fun getItemCount() = mAlbumFiles.size

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            val albumFile = mAlbumFiles[position]
            albumFile?.let { holder.bindPhotos(it) }
            // Tapping any cell, not only the placeholder, opens the picker or asks for the camera
            // permission.
            holder.itemView.setOnClickListener {

                if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    takeImage()
                } else {
                    requestPermissions()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            val view = parent.inflate(R.layout.item_photo)
            val layoutParams = view.layoutParams as GridLayoutManager.LayoutParams
            // Cells are square and a third of the grid width minus a margin. For example, a
            // 900px-wide grid gives 900 / 3 - 25 = 275px per side.
            layoutParams.height = parent.measuredWidth / 3 - 25
            layoutParams.width = layoutParams.height
            view.layoutParams = layoutParams
            return PhotoViewHolder(view)
        }

        inner class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bindPhotos(albumFile: AlbumFile) {
                // A null path marks the placeholder. Its close icon is hidden, so the user cannot
                // remove it.
                if (albumFile.path == null) {
                    itemView.findViewById<ImageView>(R.id.ivCameraItemPhoto).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.ivCloseItemPhoto).visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.ivItemPhoto).setImageDrawable(null)
                } else {
                    itemView.findViewById<ImageView>(R.id.ivCameraItemPhoto).visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.ivCloseItemPhoto).visibility = View.VISIBLE
                    val albumLoader = Album.getAlbumConfig().albumLoader
                    albumLoader.load(itemView.findViewById(R.id.ivItemPhoto), albumFile)
                }

                itemView.findViewById<ImageView>(R.id.ivCloseItemPhoto)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // adapterPosition can be -1 while the layout is changing, and removeAt
                            // then throws. The exception is logged and nothing is removed.
                            try {
                                mAlbumFiles.removeAt(adapterPosition)
                                mPhotoAdapter.notifyItemRemoved(adapterPosition)
                                // This rebinds the cells after the removed one, so each shows the
                                // item now at its shifted index.
                                mPhotoAdapter.notifyItemRangeChanged(
                                    adapterPosition,
                                    mAlbumFiles.size
                                )
                            } catch (e: Exception) {
                                Log.e("PhotoAdapter", "Invalid position", e)
                            }
                        }
                    })
            }
        }
    }

    /**
     * This is the loader registered with Album in onViewCreated. It draws both picker thumbnails
     * and grid cells with Glide.
     */
    class MediaLoader : AlbumLoader {
        override fun load(imageView: ImageView, albumFile: AlbumFile) {
            load(imageView, albumFile.path)
        }

        override fun load(imageView: ImageView, url: String) {
            Glide.with(imageView.context)
                .load(url)
                .into(imageView)
        }


    }
}
