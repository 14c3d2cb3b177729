/*
 * Does image file work with BitmapFactory, ExifInterface and okio streams. getImageMetaData copies
 * a fixed list of tags into JSON, and appendMetadataToImageFile writes such JSON back.
 * compressImageFile re-encodes from a Bitmap, which holds no EXIF, so tags survive compression
 * only if they are written back afterwards. Both suspend methods run their file work on the
 * dispatcher the caller passes.
 */
package com.evnevia.iformdomainsdk.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.MediaHelper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okio.BufferedSource
import java.io.File

object MediaHelperImpl : MediaHelper {
    /** The EXIF tags kept with a downloaded image and written back before its upload. */
    private val EXIF_TAGS = listOf(
        ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL, ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_TIMESTAMP,
        ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_IMAGE_DESCRIPTION, ExifInterface.TAG_USER_COMMENT
    )

    /** JPEG quality of an image compressed for upload. */
    private const val UPLOAD_QUALITY = 70

    override fun saveToTempFile(source: BufferedSource): File? {
        // A null suffix gives the name a .tmp ending, and the whole source is copied, so this
        // implementation never returns null.
        val file = File.createTempFile("media", null)
        file.outputStream().use { source.inputStream().copyTo(it) }
        return file
    }

    override fun getImageMetaData(exif: ExifInterface): JsonElement {
        val json = JsonObject()
        for (tag in EXIF_TAGS) {
            // Tags the image lacks are skipped, so the JSON holds only tags that are present.
            exif.getAttribute(tag)?.let { json.addProperty(tag, it) }
        }
        return json
    }

    override fun scaleTo(source: BufferedSource, max: Int): Bitmap? {
        val bitmap = BitmapFactory.decodeStream(source.inputStream()) ?: return null
        // Example: a 4000x3000 image with max 1000 gives a scale of 0.25 and a 1000x750 result.
        // Any scale of 1 or more returns the decoded bitmap unscaled.
        val scale = max.toFloat() / maxOf(bitmap.width, bitmap.height)
        if (scale >= 1f) return bitmap
        // maxOf(1, …) stops a thin side from rounding to 0. For example, 4000x2 at max 1000 gives
        // 1000x1.
        return Bitmap.createScaledBitmap(
            bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true
        )
    }

    override suspend fun compressImageFile(file: File, dispatcher: CoroutineDispatcher) = withContext(dispatcher) {
        // A file that does not decode as an image is left as it is.
        val bitmap = BitmapFactory.decodeFile(file.path) ?: return@withContext
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, UPLOAD_QUALITY, it) }
        // Makes the block's result Unit on both paths; without it the block would end with the
        // Boolean from compress.
        Unit
    }

    override suspend fun appendMetadataToImageFile(metadata: JsonObject, file: File, dispatcher: CoroutineDispatcher) =
        withContext(dispatcher) {
            val exif = ExifInterface(file)
            for ((tag, value) in metadata.entrySet()) {
                // Nested objects, arrays and JSON null are skipped.
                if (value.isJsonPrimitive) exif.setAttribute(tag, value.asString)
            }
            // Until saveAttributes runs, the set tags exist only in memory.
            exif.saveAttributes()
        }
}
