package com.evnevia.iformdomainsdk.domain

import android.graphics.Bitmap
import androidx.exifinterface.media.ExifInterface
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineDispatcher
import okio.BufferedSource
import java.io.File

/**
 * Image and file work for downloaded and uploaded media.
 */
interface MediaHelper {
    fun saveToTempFile(source: BufferedSource): File?

    /** The EXIF tags of an image, as a JSON object of tag name to value. */
    fun getImageMetaData(exif: ExifInterface): JsonElement

    /** Decodes the image, scaled down so that neither side exceeds max. */
    fun scaleTo(source: BufferedSource, max: Int): Bitmap?

    suspend fun compressImageFile(file: File, dispatcher: CoroutineDispatcher)

    /** Writes the tags read by getImageMetaData back into the image file. */
    suspend fun appendMetadataToImageFile(metadata: JsonObject, file: File, dispatcher: CoroutineDispatcher)
}
