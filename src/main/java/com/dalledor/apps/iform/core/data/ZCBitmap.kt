package com.dalledor.apps.iform.core.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface

/**
 * A photo with its EXIF metadata: either downloaded bytes or a stored file (photoPath).
 */
class ZCBitmap() {
    var bytes: ByteArray? = null
    var metadata = HashMap<String, String>()
    var photoPath: String? = null

    /** Keeps the image bytes and reads their EXIF tags into metadata. */
    constructor(bytes: ByteArray) : this() {
        this.bytes = bytes
        val exif = ExifInterface(bytes.inputStream())
        EXIF_TAGS.forEach { tag -> exif.getAttribute(tag)?.let { metadata[tag] = it } }
    }

    val imageBitmap: Bitmap
        get() = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: BitmapFactory.decodeFile(photoPath)

    companion object {
        private val EXIF_TAGS = arrayOf(
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF
        )
    }
}
