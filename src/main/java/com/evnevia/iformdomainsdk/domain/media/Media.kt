/*
 * Declares the downloader contract, which returns a buffered source wrapped in a LocalResponse and
 * runs on the IO dispatcher by default. It also adds helpers that encode a Bitmap as PNG bytes and
 * copy a stream into a file.
 */
package com.evnevia.iformdomainsdk.domain.media

import android.graphics.Bitmap

import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import okio.BufferedSource

interface Media {
    suspend fun download(coroutineContext: CoroutineDispatcher = Dispatchers.IO): LocalResponse<BufferedSource>
}

fun Bitmap.toByteArray(): ByteArray {
    ByteArrayOutputStream().use { baos ->
        compress(Bitmap.CompressFormat.PNG, 100, baos) // Compress the Bitmap to PNG
        return baos.toByteArray()
    }
}

/**
 * Opening the file replaces any existing content. Only the output is closed, so the caller still
 * owns and must close the input stream.
 */
fun File.writeInputStreamToFile(inputStream: InputStream) {
    FileOutputStream(this).use { targetOutput ->
        inputStream.copyTo(targetOutput)
    }
}
