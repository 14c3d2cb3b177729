package com.evnevia.iformdomainsdk.data.media.amazons3

import android.content.Context
import com.amazonaws.auth.AWSCredentials
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.AmazonS3URI
import com.amazonaws.services.s3.S3ClientOptions
import com.evnevia.iformdomainsdk.domain.repository.Get
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okio.BufferedSource
import okio.buffer
import okio.source
import java.io.File
import java.net.URLDecoder

// Downloads the S3 object into a temporary file in the cache directory.
class TransferUtilityWrapper(
    private val context: Context,
    private val credentials: AWSCredentials,
    private val url: AmazonS3URI
) : Get<Unit, LocalResponse<BufferedSource>> {


    override
    suspend fun get(params: Unit): LocalResponse<BufferedSource> {
        // Falls back to us-east-1 when the URI carries no region.
        val region = url.region?:"us-east-1"
        // Each call creates a new temp file in the app cache, and the returned source reads from
        // it; the file is deleted once the transfer ends.
        val file = File.createTempFile("amazon", null, context.cacheDir)

        // The key is URL-decoded before download, so "a%20b.png" is requested as "a b.png".
        val s3Client = AmazonS3Client(credentials, Region.getRegion(region))
        // The system property "iform.s3.host" points the client at another S3 host (path-style requests).
        System.getProperty("iform.s3.host")?.let {
            s3Client.setEndpoint(it)
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
        }
        val observer = TransferUtility.builder().s3Client(s3Client).context(context).build()
            .download(
                url.bucket,
                URLDecoder.decode(url.key, "UTF-8"),
                file
            )
        // Suspends until the transfer listener reports completion or an error.
        return observer.await(url.toString())
    }

}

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
