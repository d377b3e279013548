/*
 * Turns an image picked by content Uri into a data URI string for upload. getImageForUpload looks
 * up the image's MIME type, decodes the bitmap, shrinks it so neither side exceeds 800 pixels,
 * JPEG-compresses and Base64-encodes it, then prefixes "data:<type>;base64,".
 */
package com.welderix.appifix.helpers

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.IOException

class Base64Helper {

    fun getImageForUpload(context: Context, filePath: Uri): String {
        val imageType = getMimeType(context, filePath)
        var imageb64 = ""
        try {
            val bitmap: Bitmap =
                MediaStore.Images.Media.getBitmap(context.contentResolver, filePath)
            imageb64 = getBase64StringImage(scaleToFitMaxSize(bitmap, 800))
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // A null MIME type is interpolated as the text "null".
        return "data:$imageType;base64,$imageb64"
    }

    private fun scaleToFitMaxSize(b: Bitmap, maxSide: Int): Bitmap {
        // The longer side is brought to maxSide keeping the aspect ratio: 1600x1200 with 800 uses
        // factor 0.5 and gives 800x600; 600x1000 fails the first test and scales by 0.8 to
        // 480x800; 500x500 is returned unchanged. The other side is truncated by toInt.
        return if (b.width > maxSide && b.width >= b.height) {
            val factor: Float = maxSide.toFloat() / b.width
            val scaledHeight = (b.height * factor).toInt()
            Bitmap.createScaledBitmap(b, maxSide, scaledHeight, true)
        } else if (b.height > maxSide) {
            val factor: Float = maxSide.toFloat() / b.height
            val scaledWidth = (b.width * factor).toInt()
            Bitmap.createScaledBitmap(b, scaledWidth, maxSide, true)
        } else {
            b
        }
    }

    fun getBase64StringImage(bmp: Bitmap): String {
        val baos = ByteArrayOutputStream()
        // Quality 100 is the highest JPEG setting; NO_WRAP keeps the Base64 text on one line so it
        // fits inside the data URI.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    }

    private fun getMimeType(context: Context, uriImage: Uri): String? {
        val cursor: Cursor? =
            context.contentResolver.query(uriImage, arrayOf(MediaStore.MediaColumns.MIME_TYPE), null, null, null)

        // A missing cursor or an empty result gives an empty string, which sends the lookup to the
        // extension fallback below.
        val selectedImageMimeType: String? =
            if (cursor != null && cursor.moveToNext())
                cursor.getString(0)
            else
                ""
        cursor?.close()

        if (selectedImageMimeType!!.isEmpty()) {

            // The extension is read from the Uri text, and the result is whatever MimeTypeMap maps
            // it to, null when it knows none.
            val fileExtension: String? = MimeTypeMap.getFileExtensionFromUrl(uriImage.toString())
            if (fileExtension != null) {
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
            }
        } else {
            // A non-empty type from the query is returned as it is.
            var imageTypeMIME: String? = selectedImageMimeType
            if (imageTypeMIME.isNullOrEmpty()) {
                imageTypeMIME = if (ContentResolver.SCHEME_CONTENT == uriImage.scheme) {
                    val cr: ContentResolver = context.contentResolver
                    cr.getType(uriImage)
                } else {
                    val fileExtension: String =
                        MimeTypeMap.getFileExtensionFromUrl(uriImage.toString())
                    val mime = MimeTypeMap.getSingleton()
                    mime.getMimeTypeFromExtension(fileExtension.toLowerCase())
                }
            }
            return imageTypeMIME
        }
        // Reached only when no extension could be read from the Uri.
        return null
    }
}
