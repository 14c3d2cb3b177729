@file:JvmName("TransferUtilityWrapperKt")

package com.evnevia.iformdomainsdk.data.media.amazons3

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okio.BufferedSource
import okio.buffer
import okio.source
import java.io.File

// Wrapper around AmazonS3 to translate to a coroutine
suspend fun TransferObserver.await(url: String) = suspendCancellableCoroutine<LocalResponse<BufferedSource>> { cont ->
    setTransferListener(object : TransferListener {
        // Errors resume with a Failure value rather than an exception, so callers branch on
        // LocalResponse.
        override fun onError(id:Int, e:Exception?) {
            // Uses the exception's message when there is one. The return stops the generic message
            // below from resuming a second time.
            // The temp file the transfer wrote to is no longer needed.
            File(absoluteFilePath).delete()
            e?.message?.let {
                cont.resume(LocalResponse.Failure(it, url = url))
                return
            }
            cont.resume(LocalResponse.Failure("Failure Downloading Amazon S3 file", url = url))
        }

        override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
        }

        // Only COMPLETED resumes here; every other state is ignored.
        override fun onStateChanged(id: Int, state: TransferState?) {
            if(state == TransferState.COMPLETED) {
                try {
                    // absoluteFilePath is the observer's target file, so this opens the downloaded
                    // temp file. The caller owns the source and closes it.
                    val source = File(absoluteFilePath).source().buffer()
                    // The open source still reads the temp file once its name is deleted.
                    File(absoluteFilePath).delete()
                    cont.resume(LocalResponse.Success(source))
                } catch (thr: Throwable) {
                    // If the file cannot be opened, the error is thrown to the caller instead of
                    // being wrapped as a Failure.
                    cont.resumeWithException(thr)
                }
            }
        }
    })
}
