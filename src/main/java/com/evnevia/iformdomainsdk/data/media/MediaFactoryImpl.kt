/*
 * Chooses how a media url will be downloaded by looking at its scheme and building the matching
 * Media implementation. Box and private-cloud media get their token and search use cases from the
 * UseCasesFactory, using the credentials carried in the params. Every HTTP-based variant gets its
 * own OkHttpClient with a NetworkConnectionInterceptor. Amazon S3 is used only for http(s)
 * attachments whose reference id carries S3 credentials. The file also provides a suspend bridge
 * over OkHttp's callback-based Call.
 */
package com.evnevia.iformdomainsdk.data.media

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.s3.AmazonS3URI
import com.evnevia.iformdomainsdk.data.media.amazons3.AmazonS3Media
import com.evnevia.iformdomainsdk.data.media.amazons3.TransferUtilityWrapper
import com.evnevia.iformdomainsdk.data.media.box.BoxMedia
import com.evnevia.iformdomainsdk.data.media.dropbox.DropboxMedia
import com.evnevia.iformdomainsdk.data.media.http.HttpMedia
import com.evnevia.iformdomainsdk.data.media.privatecloud.PrivateCloudMedia
import com.evnevia.iformdomainsdk.data.repositoryimplementations.companyinfo.CompanyInfoSqlRepository
import com.evnevia.iformdomainsdk.data.retrofit.NetworkConnectionInterceptor
import com.evnevia.iformdomainsdk.data.retrofit.NetworkStatusChecker
import com.evnevia.iformdomainsdk.domain.UseCasesFactory
import com.evnevia.iformdomainsdk.domain.media.Media
import com.evnevia.iformdomainsdk.domain.media.MediaDownloadParams
import com.evnevia.iformdomainsdk.domain.media.MediaFactory
import com.evnevia.iformdomainsdk.domain.media.MediaType

import java.io.IOException
import java.util.Locale

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

object MediaFactoryImpl : MediaFactory {

    override fun getMedia(params: MediaDownloadParams, factory: UseCasesFactory): Media {
        val separatorIndex = params.url.indexOf("://")
        // Without a protocol the url is treated as https
        if (separatorIndex < 0) {
            return HttpMedia(
                    httpClient = OkHttpClient.Builder().addInterceptor(NetworkConnectionInterceptor(NetworkStatusChecker)).build(),
                    url = "https://${params.url}"
            )
        }

        return when (params.url.substring(0, separatorIndex).lowercase(Locale.getDefault())) {
            "box" -> {
                // Both Box use cases are built from the same context, username, password and
                // server. The username is also passed as the requester, and the full url is passed
                // on unchanged.
                BoxMedia(
                        connectorTokenUseCase = factory.createGetMediaConnectorTokenUseCase(params.context, params.username, params.password, params.server),
                        boxUseCase = factory.createSearchBoxForFileUseCase(params.context, params.username, params.password, params.server),
                        requester = params.username,
                        httpClient = OkHttpClient.Builder().addInterceptor(NetworkConnectionInterceptor(NetworkStatusChecker)).build(),
                        url = params.url
                )
            }
            "privatecloudfiles" -> {
                PrivateCloudMedia(
                        privateCloudTokenUseCase = factory.createGetPrivateCloudTokenUseCase(params.context, params.username, params.password, params.server),
                        requester = params.username,
                        httpClient = OkHttpClient.Builder().addInterceptor(NetworkConnectionInterceptor(NetworkStatusChecker)).build(),
                        url = params.url
                )
            }
            "http", "https" -> {
                // The smart cast to Attachment gives access to referenceId1. Any http(s) url that
                // fails this check falls through to plain HTTP media.
                if (params.mediaType is MediaType.Attachment && AmazonS3Media.isS3Attachment(params.mediaType.element.referenceId1)) {
                    // A null result from parseAwsCredentials makes getMedia throw instead of
                    // returning media. Otherwise the pair's first value is used as the access key
                    // and the second as the secret key.
                    val credentials = AmazonS3Media.parseAwsCredentials(params.mediaType.element.referenceId1!!)
                            ?: throw IllegalArgumentException("Invalid Amazon Credentials")
                    AmazonS3Media(
                            TransferUtilityWrapper(
                                    context = params.context,
                                    credentials = BasicAWSCredentials(credentials.first, credentials.second),
                                    url = AmazonS3URI(params.url)
                            )
                    )
                } else {
                    HttpMedia(
                            httpClient = OkHttpClient.Builder().addInterceptor(NetworkConnectionInterceptor(NetworkStatusChecker)).build(),
                            url = params.url
                    )
                }
            }
            "dropbox" -> {
                // Dropbox media reads company information from a SQL repository built over the
                // companyDatabase in the params.
                DropboxMedia(
                        companyInfoLocalRepository = CompanyInfoSqlRepository(params.companyDatabase),
                        httpClient = OkHttpClient.Builder().addInterceptor(NetworkConnectionInterceptor(NetworkStatusChecker)).build(),
                        url = params.url
                )
            }
            else -> {
                throw IllegalArgumentException("Unsupported url protocol")
            }
        }
    }

}

/**
 * Suspends until the enqueued call finishes. A response resumes the coroutine, and a failure
 * rethrows the IOException. Cancelling the coroutine cancels the call. Following OkHttp's rules,
 * the caller must close the returned Response.
 */
suspend fun Call.await(): Response {
    return suspendCancellableCoroutine { continuation ->
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                continuation.resume(response)
            }

            override fun onFailure(call: Call, e: IOException) {
                // Don't bother with resuming the continuation if it is already cancelled.
                if (continuation.isCancelled) return
                continuation.resumeWithException(e)
            }
        })

        // The handler is registered right after enqueue, so a cancellation while the request is in
        // flight reaches the Call.
        continuation.invokeOnCancellation {
            try {
                // This is Call.cancel on the receiver. OkHttp then reports an IOException through
                // onFailure, which is dropped because the continuation is already cancelled.
                cancel()
            } catch (ex: Throwable) {
                //Ignore cancel exception
            }
        }
    }
}
