@file:JvmName("MediaKt")

package com.evnevia.iformdomainsdk.domain.media

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * PNG is lossless, so the quality value 100 has no effect.
 */
fun Bitmap.toByteArray(): ByteArray {
    ByteArrayOutputStream().use { baos ->
        compress(Bitmap.CompressFormat.PNG, 100, baos) // Compress the Bitmap to PNG
        return baos.toByteArray()
    }
}

/**
 * Overwrites the file; inputStream stays open and the caller must close it.
 */
fun File.writeInputStreamToFile(inputStream: InputStream) {
    FileOutputStream(this).use { targetOutput ->
        inputStream.copyTo(targetOutput)
    }
}
