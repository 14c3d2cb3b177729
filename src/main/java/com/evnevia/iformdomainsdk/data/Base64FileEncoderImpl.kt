/*
 * Reads a file on the given dispatcher and returns its full content as Base64 text. Bytes stream
 * from the file through an encoding stream into an in-memory buffer, so the raw file is never held
 * whole.
 */
package com.evnevia.iformdomainsdk.data

import android.util.Base64
import android.util.Base64OutputStream
import com.evnevia.iformdomainsdk.domain.Base64FileEncoder
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream

object Base64FileEncoderImpl : Base64FileEncoder {
    override suspend fun encodeFileToBase64(
        file: File,
        dispatcher: CoroutineDispatcher
    ): String {
        return withContext(dispatcher) {
            FileInputStream(file).use { inputStream ->
                ByteArrayOutputStream().use { outputStream ->
                    Base64OutputStream(
                        outputStream,
                        Base64.DEFAULT
                    ).use { base64OutputStream ->
                        inputStream.copyTo(base64OutputStream)
                        // This close writes the final partial group and padding into the buffer.
                        // Reading the buffer before it would drop the tail.
                        base64OutputStream.close()
                        outputStream.toString()
                    }
                }
            }
        }
    }
}
